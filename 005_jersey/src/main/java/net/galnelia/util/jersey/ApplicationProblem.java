/*
 * Holds the title, detail and instance of a problem report as a serializable bean; every field
 * starts null and is set through setters that return the same object, so calls can chain.
 */
package net.galnelia.util.jersey;

import java.io.Serializable;

/**
 * 問題の詳細 (title, detail, instance) を表すクラス<br>
 * Jacksonでそのままの名前のフィールドを持つJSONとして出力されます。
 * 
 */
public class ApplicationProblem implements Serializable {
    /**
     * Kept fixed so that serialized forms stay readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    private String detail;
    private String instance;

    public String getTitle() {
        return title;
    }

    public ApplicationProblem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public ApplicationProblem setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    /**
     * The URI of the request the problem occurred in.
     */
    public String getInstance() {
        return instance;
    }

    public ApplicationProblem setInstance(String instance) {
        this.instance = instance;
        return this;
    }
}
