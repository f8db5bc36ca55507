package unnamed;

/**
 * Keeps the ad push properties that an AdPushManager has loaded.
 */
public final class AdPushHelper {
  private final AdPushManager manager;

  public AdPushHelper(AdPushManager manager) {
    this.manager = manager;
  }
}
