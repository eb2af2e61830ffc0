/* Stand-in for the channel SDK's AliNotInitException (a sign-in and billing service, not rebuilt here). */
package cn.uc.gamesdk.exception;

public class AliNotInitException extends Exception {
}
