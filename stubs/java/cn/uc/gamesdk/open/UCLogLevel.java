/* Stand-in for the channel SDK's log levels (a sign-in and billing service, not rebuilt here). */
package cn.uc.gamesdk.open;

public enum UCLogLevel {
    DEBUG
}
