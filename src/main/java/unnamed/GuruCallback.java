package unnamed;

/**
 * 升级状态的回调，由宿主通过 GuruLibOperator.addCallback 注册。
 */
public interface GuruCallback {
}
