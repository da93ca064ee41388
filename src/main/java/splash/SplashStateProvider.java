package splash;

/** Answers whether the splash screen is still kept on screen. */
public interface SplashStateProvider {
    boolean isSplashVisible();
}
