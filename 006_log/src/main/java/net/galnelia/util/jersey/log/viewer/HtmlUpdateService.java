/*
 * Renders one log file set as a single HTML page for display. Callers push sets with offer onto an
 * unbounded blocking queue. Each scheduled task takes one set, skips to the newest one waiting,
 * and passes it to getHtml. getHtml locks the set, builds whichever of its request, resource, log
 * and response sections are not yet cached, fills the FreeMarker template with them, and caches
 * the whole page on the set. Files are read through readAll, which waits up to three seconds for a
 * shared file lock.
 */
package net.galnelia.util.jersey.log.viewer;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import javax.script.ScriptException;

/**
 * ログをHTMLに整形するサービス
 * <ul>
 * <li>
 * キューから取り出したログファイルセットをHTML化して返す
 * </li>
 * <li>
 * ログファイルセットのロード中ロックを使用する。
 * </li>
 * <li>
 * キューが詰まっている場合は一番新しいもの以外を無視する。
 * </li>
 * </ul>
 */
public class HtmlUpdateService extends ScheduledService<String> {
    /** 空ページ */
    public static final String BLANK_HTML = "<!DOCTYPE html>\r\n"
            + "<html><body style=\"background: #272822;\"></body></html>";

    /** 最後まで出力することを意味する値 */
    private static final int LAST        = -1;

    /** ログファイルセットキュー */
    private BlockingQueue<LogListItem> queue = new LinkedBlockingQueue<>();

    /** ハイライトエンジン */
    private HighlightEngine highlightEngine = new HighlightEngine();

    /** FreeMarker エンジン */
    private Configuration freeMarker = new Configuration(Configuration.VERSION_2_3_25);

    /** FreeMarker テンプレートファイル */
    private Template template;

    /**
     * コンストラクタ
     * @throws FileNotFoundException
     * @throws NoSuchMethodException
     * @throws IOException
     * @throws ScriptException
     */
    public HtmlUpdateService() throws FileNotFoundException, NoSuchMethodException, IOException, ScriptException {
        // テンプレートのエンコーディングを指定します。
        freeMarker.setDefaultEncoding("UTF-8");

        // The template is looked up as content.ftl in this class's package on the classpath, e.g.
        // "/net/galnelia/util/jersey/log/viewer/content.ftl".
        String pkg = this.getClass().getPackage().getName();
        String path = "/" + pkg.replace('.', '/') + "/content.ftl";

        // リソースからテンプレートファイルを読み込みます。
        URL url = this.getClass().getResource(path);
        // The template is parsed once, here, and reused for every page this service renders.
        try(Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            template= new Template("content.ftl", reader, freeMarker);
        }
    }

    /**
     * ログファイルセットキューにデータを登録する
     * @param listItem ログファイルセット
     * @return true:OK  false:NG
     */
    public boolean offer(LogListItem listItem) {
        // The queue has no set capacity, so offer fails only when Integer.MAX_VALUE items are
        // already waiting.
        return queue.offer(listItem);
    }

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                LogListItem listItem;
                // キューからログファイルセットを取り出します。
                listItem = queue.take();

                // キューに溜まっている一番新しいログファイルセット以外は無視します。
                for(LogListItem next; (next=queue.poll())!=null;) {
                    // If the queue holds A, B and C, A is taken, then B and C are polled, and only
                    // C is rendered; A and B are dropped.
                    listItem = next;
                }

                // ログファイルセットをHTML化して返します。
                return getHtml(listItem);
            }
        };
    }

    /**
     * ログファイルセットからHTMLを生成します。
     * @param listItem ログファイルセット
     * @return HTML
     * @throws InterruptedException
     */
    protected String getHtml(LogListItem listItem) throws InterruptedException {

        // 空ページの場合、空ページのHTMLを返します。
        if(listItem==LogListItem.EMPTY) {
            return BLANK_HTML;
        }

        // ログファイルセットのロックを取得します。
        synchronized(listItem) {
            String html = listItem.getHtml();

            // ログファイルセットのHTMLが生成されている場合は
            // 再生成を行わず、そのHTMLを返却します。
            if(html!=null) {
                // Once a page is cached, it is returned even if the underlying files change later.
                return html;
            }

            // リクエストHTMLが構築済みか確認します。
            if(listItem.getRequestHtml()==null) {
            	 // リクエストファイルの内容を読み込みます。
                String text = readAll(1, LAST, listItem.getRequestHeaderFile())
                		+ readAll(listItem.getRequestBodyFile());

                // JavaScriptエンジンを利用してハイライト処理を行います。
                String value = "";

                // An empty section is not highlighted and is stored as "". Because the check above
                // only tests for null, that file is not read again.
                if(text.length() > 0) {
                    try {
                        // trim removes leading and trailing blank lines, so the highlighted block
                        // starts and ends with content.
                        value = highlightEngine.highlight("http", text.trim());
                    } catch (Exception e) {
                        // ハイライト処理でエラーが発生した場合は、スタックトレースを
                        // 標準エラーに出力します。
                        e.printStackTrace();
                    }
                }

                listItem.setIpAddress(readAll(0, 1, listItem.getRequestHeaderFile()));
                listItem.setRequestHtml(value);
            }

            // リソースHTMLが構築済みか確認します。
            if(listItem.getResourceHtml()==null) {
                // リソースファイルの内容を読み込みます。
            	String text = readAll(listItem.getResourceFile());

                // JavaScriptエンジンを利用してハイライト処理を行います。
                String value = "";

                if(text.length() > 0) {
                    try {
                        value = highlightEngine.highlight("http", text.trim());
                    } catch (Exception e) {
                        // ハイライト処理でエラーが発生した場合は、スタックトレースを
                        // 標準エラーに出力します。
                        e.printStackTrace();
                    }
                }

                listItem.setResourceHtml(value);
            }

            // ログHTMLが構築済みか確認します。
            if(listItem.getLogHtml()==null) {
                // ログファイルの内容を読み込みます。
                String text = readAll(listItem.getLogFile());

                //「---- EXCEPTION START ----」を <span class="hljs-keyword"> に
                //「---- EXCEPTION END   ----」を </span> に置換します
                String value = escapeHtml(text)
                		.replace("---- EXCEPTION START ----\n","<span class=\"hljs-keyword\">")
                		.replace("\n---- EXCEPTION END   ----","</span>");

                listItem.setLogHtml(value);
            }

            // レスポンスHTMLが構築済みか確認します。
            if(listItem.getResponseHtml()==null) {
                // レスポンスファイルの内容を読み込みます。
                String text = readAll(listItem.getResponseHeaderFile())
                		+ readAll(listItem.getResponseBodyFile());

                // JavaScriptエンジンを利用してハイライト処理を行います。
                String value = "";

                if(text.length() > 0) {
                    try {
                        value = highlightEngine.highlight("http", text.trim());
                    } catch (Exception e) {
                        // ハイライト処理でエラーが発生した場合は、スタックトレースを
                        // 標準エラーに出力します。
                        e.printStackTrace();
                    }
                }

                listItem.setResponseHtml(value);
            }

            // HTMLを出力します。
            // データモデルを準備します。
            Map<String, Object> dataModel = new HashMap<>();
            // These keys are the names the content.ftl template refers to.
            dataModel.put("IPADDRESS", listItem.getIpAddress());
            dataModel.put("REQUEST" , listItem.getRequestHtml());
            dataModel.put("RESOURCE", listItem.getResourceHtml());
            dataModel.put("LOG"     , listItem.getLogHtml());
            dataModel.put("RESPONSE", listItem.getResponseHtml());
            int duration = listItem.getDurationMillis();
            // A negative duration leaves DURATION out of the model, so the template sees it as
            // missing rather than as a number.
            if (duration >= 0) {
                // 処理時間が取得できている場合のみ設定します。
                dataModel.put("DURATION", duration);
            }

            // テンプレートエンジンの処理結果を文字列に出力します。
            StringWriter stringWriter = new StringWriter();
            try {
                // If processing fails, whatever was already written is still returned and cached
                // as the page.
                template.process(dataModel, stringWriter);
            } catch (Exception e) {
                // テンプレートの処理に失敗した場合は、スタックトレースを標準エラーに出力します。
                e.printStackTrace();
            }

            html = stringWriter.toString();
            listItem.setHtml(html);

            return html;
        }
    }

    /**
     * ファイルのロードを試行します。
     * @param file ファイル
     * @return ロードが成功した場合は内容の文字列を返します。
     *         ファイルが無い場合は空の文字列を、読み込めなかった場合は
     *         エラーを表す文字列を返します。
     * @throws InterruptedException
     */
    protected static String readAll(File file) throws InterruptedException {
    	return readAll(0, LAST, file);
    }

    /**
     * Keeps the zero-based lines i with start <= i < end, where a negative end means to the end of
     * the file and a negative start counts as 0. For example, (0, 1) gives only the first line,
     * and (1, -1) gives every line but the first. A missing file or a null file gives "".
     */
    protected static String readAll(int start, int end, File file) throws InterruptedException {
        try {
        	if (file==null || file.exists() == false) {
        		return "";
        	}

            List<String> lines = null;

            // If the file disappears after the exists check, opening it throws, and the
            // IOException message is returned instead of the file's text.
            try(FileChannel channel = FileChannel.open(
                    file.toPath(), StandardOpenOption.READ)) {
                // 最大3秒間繰り返します。
                for(long startTime=System.currentTimeMillis();
                        System.currentTimeMillis()-startTime < 3000;) {
                    // A shared lock over the whole file is tried every 10 ms. tryLock returns null
                    // while another process holds a conflicting lock, and the loop gives up after
                    // 3000 ms.
                    try(FileLock lock =
                            channel.tryLock(0, Long.MAX_VALUE, true)) {
                        // fileをロックできた場合
                        if(lock!=null) {
                            // 全ての行を一気に読み込みます
                            lines = Files.readAllLines(file.toPath(), 
                                    StandardCharsets.UTF_8);
                            break;
                        }
                    }
                    Thread.sleep(10);
                }
            }
            if(lines==null) {
                // This is reached only when no lock was obtained within the three seconds.
                return "READ ERROR";
            }
            StringBuilder buff = new StringBuilder();
            int i = 0;

            if (start < 0) start = 0;

            for(String line : lines) {
            	if (start <= i && (i < end || end < 0)) {
            		buff.append(line).append('\n');
            	}
            	i++;
            }
            return buff.toString();
        } catch(IOException ex) {
            // The exception message takes the place of the file's text, so it appears in the page.
            return ex.getMessage();
        }
    }

    /**
     * &amp;&lt;&gt;'"をエスケープしたhtmlを返します
     */
    protected static String escapeHtml(String html) {
        if(html == null)  {
            return "";
        }
        // The ampersand must be replaced first; otherwise the & in each entity added below would
        // be escaped again, for example turning &lt; into &amp;lt;.
        return html.replace("&" , "&amp;")
               .replace("<" , "&lt;")
               .replace(">" , "&gt;")
               .replace("'" , "&#39;")
               .replace("\"", "&quot;");
    }

}
