/*
 * Stand-in for the channel SDK's event receiver (a sign-in and billing service, not rebuilt
 * here): a game subclasses it and marks its handlers with @Subscribe.
 */
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
