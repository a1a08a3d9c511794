/*
 * Base for resources that read their own Java source from the web application's /WEB-INF/src and
 * return the first block comment after the line that called below(). The injected ServletContext
 * supplies the file. The source lines and each comment found are cached per instance, keyed by
 * caller line number.
 */
package net.galnelia.util.jersey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

public abstract class Resource {
    private static final String SOURCE_PATH = "/WEB-INF/src";

    private static final Pattern COMMENT = Pattern.compile("/\\*{1,}(.*?)\\*{1,}/", Pattern.DOTALL);

    @Context
    protected ServletContext context;

    private String[] source;

    private Map<Integer, String> comments = new HashMap<>();

    /**
     * このクラスのソースファイルを行ごとに読み込みます。
     * @return ソースの各行
     * @throws MissingResourceException ソースファイルが見つからない場合
     * @throws IOException
     */
    protected String[] getSource() throws MissingResourceException, IOException {
        if (source == null) {
            String name = this.getClass().getName();
            // A nested class name such as "Outer$Inner" is cut to "Outer", since nested types
            // share the outer file.
            int i = name.indexOf('$');
            if (i > 0) {
                name = name.substring(0, i);
            }
            // For example, com.example.Foo maps to /WEB-INF/src/com/example/Foo.java.
            String path = SOURCE_PATH + "/" + name.replace(".", "/") + ".java";

            InputStream in = context.getResourceAsStream(path);
            if (in == null) {
                throw new MissingResourceException(path, name, null);
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
            source = lines.toArray(new String[] {});
        }
        return source;
    }

    /**
     * 呼び出し直後からのコメントを取得します。
     * @return スタックトレースから呼び出し位置を取り出せなかった場合は null、コメントが無い場合は空文字列
     * @throws MissingResourceException
     */
    protected String below() throws MissingResourceException {
        //呼び出し元命令位置取得
        int lineNumber = -1;
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller.
        if (trace.length <= 2) {
            return null;
        }
        lineNumber = trace[2].getLineNumber();

        //取得済みのコメントがある場合
        String comment = comments.get(lineNumber);
        if (comment != null) {
            return comment;
        }

        try {
            //ソースを取得
            String[] source = getSource();

            //呼び出し位置以後のコメント書き出し、パース
            StringBuilder sb = new StringBuilder();
            for (int i = lineNumber; i < source.length; i++) {
                // Trimming removes indentation, so the comment text comes back without leading
                // spaces.
                sb.append(source[i].trim()).append("\n");
            }

            //コメント抜き出し
            Matcher m = COMMENT.matcher(sb);
            // The pattern is non-greedy with DOTALL, so only the first block comment after the
            // call is taken, even if it spans lines.
            if (m.find()) {
                comment = m.group(1);
                // The lines holding the delimiters are dropped; a comment on one or two lines is trimmed.
                int begin = comment.indexOf('\n') + 1, end = comment.lastIndexOf('\n');
                comment = begin <= end ? comment.substring(begin, end) : comment.trim();
            } else {
                comment = "";
            }

            // Empty results are cached too, so each caller line scans the source at most once.
            comments.put(lineNumber,  comment);
            return comment;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
