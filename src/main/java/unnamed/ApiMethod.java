package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface ApiMethod {

    /**
     * 接口方法的整数ID
     *
     * @return 方法ID
     */
    int getMethodId();

    /**
     * 方法是否过期
     *
     * @return {@code true}表示方法已过期，无法继续请求
     */
    boolean isExpired();

    /**
     * 写入请求参数
     *
     * @param os 网络输出流
     * @throws IOException 网络异常，写入失败等
     */
    void writeRequest(OutputStream os) throws IOException;

    /**
     * 读取服务器响应
     *
     * @param reader 当前服务器响应数据
     * @throws IOException 网络异常，读取失败等
     */
    void readResponse(TypedDataReader reader) throws IOException;
}
