package net.galnelia.util.rest.client;

/**
 * サーバがエラーを示すHTTPステータスを返した場合の例外.
 *
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    /** HTTPステータスコード. */
    private final int code;

    /** 応答本文. */
    private final String body;

    /**
     * コンストラクター
     *
     * @param code      HTTPステータスコード
     * @param message   HTTPステータスメッセージ
     * @param body      応答本文
     */
    public HttpException(int code, String message, String body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    /**
     * エラー応答のステータスから例外を作成する.
     *
     * @param code      HTTPステータスコード
     * @param message   HTTPステータスメッセージ
     * @param body      応答本文
     * @return {@link HttpException}
     */
    public static HttpException byStatus(int code, String message, String body) {
        return new HttpException(code, message, body);
    }

    /**
     * HTTPステータスコードを取得する.
     *
     * @return HTTPステータスコード
     */
    public int getCode() {
        return code;
    }

    /**
     * 応答本文を取得する.
     *
     * @return 応答本文
     */
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + code + " " + getMessage();
    }
}
