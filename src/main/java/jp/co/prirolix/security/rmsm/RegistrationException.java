package jp.co.prirolix.security.rmsm;

/**
 * 登録失敗時の例外クラス。
 */
public class RegistrationException extends Exception {

}
