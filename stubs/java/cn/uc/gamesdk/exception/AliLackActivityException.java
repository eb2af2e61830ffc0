/* Stand-in for the channel SDK's AliLackActivityException (a sign-in and billing service, not rebuilt here). */
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
}
