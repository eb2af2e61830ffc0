/* Stand-in for the channel SDK's screen orientations (a sign-in and billing service, not rebuilt here). */
package cn.uc.gamesdk.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
