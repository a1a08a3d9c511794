/*
 * Uses highlight.js, running in the Nashorn JavaScript engine, to turn text into highlighted HTML.
 * The constructor does all setup in this order: it binds a self object and a console replacement,
 * then compiles and runs the main script from a path under the optional java.application.path
 * property. It then reads the hljs object back from self, registers each .js file in the languages
 * directory, and builds a lowercase map from every language name and alias to its registered name.
 * listLanguages, getAliases and highlight all call methods on that hljs object through the same
 * engine, and highlight uses the map to resolve the name it is given.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * http://highlightjs.org/ を使ってテキスト(ソースコードなど)を着色します。
 *
 */
public class HighlightEngine {

    /** JavaScriptエンジン名 */
    public static String ENGINE_NAME = "nashorn";

    /** http://highlightjs.org/ をダウンロードしたディレクトリ内のhljsファイルの相対パス文字列 */
    public static String HIGHLIGHT_JS_FILE = "lib/highlight.js/highlight.js";

    /** http://highlightjs.org/ をダウンロードしたディレクトリ内のlanguagesフォルダの相対パス文字列 */
    public static String LANGUAGES_DIR = "lib/highlight.js/languages";

    /** ベースディレクトリ。起動コマンドでシステムプロパティを定義します。 */
    public static String BINDIR = System.getProperty("java.application.path");

    /** JavaScriptエンジン */
    private ScriptEngine engine;

    /** hljsコード */
    private CompiledScript script;

    /** hljsコードのバインディングオブジェクト */
    private Bindings bindings;

    /** hljsオブジェクト */
    private Object hljs;

    /** 登録したエイリアス */
    private Map<String, String> aliases = new HashMap<String, String>();

    /**
     * Prints each language in bold, followed by its aliases, as HTML fragments separated by
     * non-breaking spaces.
     */
    public static void main(String[] args) throws Exception {
        HighlightEngine engine = new HighlightEngine();
        for(String language : engine.listLanguages()) {
            System.out.println("<strong>" + language + "</strong>&nbsp;&nbsp;");
            for(String alias :  engine.getAliases(language)) {
                System.out.println(alias + "&nbsp;&nbsp;");
            }
        }
    }

    /**
     * コンストラクタ
     * @throws IOException
     * @throws FileNotFoundException
     * @throws ScriptException
     * @throws NoSuchMethodException
     */
    public HighlightEngine() throws FileNotFoundException, IOException, ScriptException, NoSuchMethodException {
        // Javascript エンジンの取得
        this.engine = new ScriptEngineManager().getEngineByName(ENGINE_NAME);

        // バインディングオブジェクトの取得
        this.bindings = this.engine.getBindings(ScriptContext.ENGINE_SCOPE);

        // バインディングオブジェクトのwindowオブジェクトに相当するself変数を定義
        this.bindings.put("self", new Self());

        // highlight.js 9.18.5 writes notices to console, which Nashorn lacks; print stands in
        this.engine.eval("var console = {log: print, warn: print, error: print};", this.bindings);

        // スクリプトファイルのパスの接頭辞
        final String prefix = BINDIR==null?"":BINDIR + File.separator;

        // スクリプトファイルをコンパイル
        this.script = ((Compilable)this.engine).compile(read(prefix + HIGHLIGHT_JS_FILE));

        // コンパイルしたスクリプトを実行
        this.script.eval(bindings);

        // self変数からhljsオブジェクトを取得
        Self self = (Self) bindings.get("self");
        // This only works after the script has run, because reading self.hljs before then finds
        // nothing the later calls could use.
        hljs = self.hljs;

        // languagesディレクトリ内のファイルを取得
        File languagesDir = new File(prefix + LANGUAGES_DIR);
        // Only regular files are accepted, and the .js suffix is matched without regard to case,
        // so "Java.JS" is also registered.
        File[] languages = languagesDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile()
                        && file.getName().toLowerCase().endsWith(".js");
            }
        });
        // listFiles gives null for a missing or unreadable directory.
        if(languages==null) {
            throw new FileNotFoundException(languagesDir.getPath());
        }

        // languagesディレクトリ内のファイルを順番に言語登録
        for(File file : languages) {
            // Only script errors are swallowed here; an IOException or NoSuchMethodException still
            // ends the constructor.
            try {
                // 言語定義ファイルを言語登録
                registerLanguage(file);
            } catch(ScriptException ignore) {
                // 言語登録できないファイルは無視します
            }
        }

        // 使用できるエイリアス情報を収集
        for(String language : listLanguages()) {
            // エイリアスを取得
            for(String alias :  getAliases(language)) {
                // エイリアス -> 大文字小文字を無視した言語名を保持
                this.aliases.put(alias.toLowerCase(), language);
            }

            // 言語 -> 大文字小文字を無視した言語名を保持
            this.aliases.put(language.toLowerCase(), language);
        }
    }

    /**
     * Always returns true when no exception is thrown. The language name is the lowercased file
     * name without its last extension: "Java.JS" becomes "java". For ".js" the dot is at index 0,
     * so the name stays ".js".
     */
    public boolean registerLanguage(File file) throws FileNotFoundException, IOException, ScriptException, NoSuchMethodException {
        String language = file.getName().toLowerCase();
        int i = language.lastIndexOf('.');
        if (i >= 1) {
            language = language.substring(0, i); // 拡張子除去
        }
        // The file's text is evaluated as an expression and assigned to a global named language.
        // The next line reads that value back from the engine-scope bindings and passes it to
        // hljs.registerLanguage.
        script.getEngine().eval("language =" + read(file) + ";");
        Object function = bindings.get("language");
        Invocable invocable = (Invocable) script.getEngine();
        invocable.invokeMethod(hljs, "registerLanguage", language, function);
        return true;
    }

    public String[] listLanguages() throws NoSuchMethodException, ScriptException {
        Invocable invocable = (Invocable) script.getEngine();
        // The JavaScript array comes back as a Bindings map, and each value is one language name.
        Bindings result = (Bindings) invocable.invokeMethod(hljs, "listLanguages");
        String[] list = new String[result.size()];
        int i = 0;
        for(Map.Entry<String, Object> entry : result.entrySet()) {
            list[i++] = (String)entry.getValue();
        }
        return list;
    }

    public String[] getAliases(String language) throws NoSuchMethodException, ScriptException {
        Invocable invocable = (Invocable) script.getEngine();
        Bindings languageObject = (Bindings) invocable.invokeMethod(hljs, "getLanguage", language);
        Bindings aliases        = (Bindings) languageObject.get("aliases");
        // A language that defines no aliases gives an empty array instead of null.
        if(aliases==null) {
            return new String[0];
        }
        String[] list = new String[aliases.size()];
        int i = 0;
        for(Map.Entry<String, Object> entry : aliases.entrySet()) {
            list[i++] = (String)entry.getValue();
        }
        return list;
    }

    public String highlight(String type, String code) throws FileNotFoundException, IOException, NoSuchMethodException, ScriptException {
        // The name is matched without regard to case against the names and aliases collected in
        // the constructor. An unknown name returns null without calling the script at all.
        String language = this.aliases.get(type.toLowerCase());
        if(language==null) {
            return null;
        }
        Invocable invocable = (Invocable) script.getEngine();
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) invocable.invokeMethod(hljs, "highlight", language, code, true);
        // The value field of the result object holds the highlighted HTML markup.
        return (String) result.get("value");
    }

    private static String read(String file) throws FileNotFoundException, IOException {
        return read(new File(file));
    }

    private static String read(File file) throws FileNotFoundException, IOException {
        // FileReader decodes with the platform default charset, not a fixed one.
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return read(reader);
        }
    }

    private static String read(BufferedReader reader) throws IOException {
        StringBuilder buff = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line ends with "\n", so CRLF endings become LF and a final newline is added
            // even when the file had none.
            buff.append(line).append("\n");
        }
        return buff.toString();
    }

}
