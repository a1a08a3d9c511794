package net.galnelia.util.jersey.ext.freemarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FreeMarkerのテンプレートファイルを表すアノテーションです。
 * 
 * <pre>
 * &#064;GET
 * &#064;Template(value = "list.html")
 * List&lt;String&gt; list() {
 *     List&lt;String&gt; list = new ArrayList&lt;String&gt;();
 *     list.add("spinach");
 *     list.add("katudo");
 *     list.add("ohitashi");
 *     return list;
 * }
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Template {
    /**
     * FreeMarkerテンプレートへのパス。
     * 
     * @return パス
     */
    String value();
}
