/*
 * Handler bound to the given looper; the constructor keeps neither the callback list nor the
 * operator, and handleMessage acts on no message.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import org.ralvitix.core.GuruLibOperator;

/**
 * 在线更新的 msg handler.
 */
public final class UpgradeMessageHandler extends Handler {
    
    public UpgradeMessageHandler(Looper looper, List<GuruCallback> callbackList, GuruLibOperator operator) {
        super(looper);
        
    }
    
    @Override
    public void handleMessage(Message msg) {
    	
    }
}
