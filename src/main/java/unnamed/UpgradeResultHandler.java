/*
 * Routes work codes 201 to 205 to the matching operator methods on the looper's thread.
 * UpgradeManager sends 201 to run the upgrade result. Any other code is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.ralvitix.core.GuruLibOperator;

/**
 * 更新接口分发数据的 msg 处理类,
 * 这里的命令是在后台线程中执行的
 */
public final class UpgradeResultHandler extends Handler {
	private GuruLibOperator operator;
	
	public UpgradeResultHandler(GuruLibOperator operator, Looper looper) {
		super(looper);
		this.operator = operator;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 执行升级任务
		case 201:
			operator.onExecuteUpgradeCloudResult();
			break;
			// 解析升级 push
		case 202:
			// The whole Message is passed on so that the operator can read its payload.
			operator.onParseUpgradeCloudResult(msg);
			break;
		case 203:
			operator.onScreenOnBackground();
			break;
			// 屏幕暗掉的后台任务;
		case 204:
			operator.onScreenOffBackground();
			break;
			// 初始化Operator
		case 205:
			operator.onStartOperatorAsyncInit();
			break;
		default:
			break;
		}
	}
}
