/*
 * Base class for Jersey resources that supplies request objects, JSON helpers, logging output and
 * access to the class's own source text. Jersey injects the request, resource and servlet objects
 * into the @Context fields, which Problem, getLogWriter and getSource read, so these must run on
 * an injected instance. Each print and printf overload writes to standard output and then to a log
 * writer created lazily by reflection. below() reads the subclass's source file from the web
 * application, finds the first block comment after the caller's line and caches it by that line
 * number, so resource methods can keep text in comments.
 */
package net.galnelia.util.jersey;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

/**
 * Resourceの基底クラス
 * 
 */
public abstract class Resource {
    /**
     * Directory in the web application under which each resource's .java file is expected, laid
     * out by package path.
     */
    private static final String SOURCE_PATH = "/WEB-INF/src";
    private static final Pattern COMMENT = Pattern.compile("/\\*{1,}(.*?)\\*{1,}/", Pattern.DOTALL);
    /**
     * One mapper, obtained from JacksonConfig, is shared by the static JSON helpers.
     */
    private static final ObjectMapper mapper = new JacksonConfig().getContext(null);
    
    /**
     * The request context's hash code is passed to the log writer's constructor.
     */
    @Context private ContainerRequestContext requestContext;
    @Context private ResourceInfo resourceInfo;
    @Context private HttpServletRequest httpServletRequest;
    /**
     * getSource reads the source file through this; it is protected so subclasses can reach it
     * too.
     */
    @Context protected ServletContext context;
 
    public static String toJsonString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }       
    
    /**
     * The text null and a null argument both give null; any other text must parse as cls, or the
     * mapper's IOException propagates.
     */
    public static <T> T fromJsonString(Class<T> cls, String json) throws IOException {
        if (json == null || json.equals("null")) {
            return null;
        }
        return mapper.readValue(json, cls);
    }       

    /**
     * below() results keyed by the caller's line number, held per instance.
     */
    private Map<Integer, String> comments = new HashMap<>();

    /**
     * Error body tied to the current request: instance is set to the request URI, so it can only
     * be built while the injected HttpServletRequest is present. code defaults to 0, and a null
     * title or detail becomes an empty string.
     */
    protected class Problem extends ApplicationProblem {
        private static final long serialVersionUID = 1L;
        private int code;
        public Problem(String title) {
            this(0, title, null);
        }
        public Problem(String title, String detail) {
            this(0, title, detail);
        }

        public Problem(int code, String title, String detail) {
            setCode(code);
            setTitle(title != null ? title : "");
            setDetail(detail != null ? detail : "");
            setInstance(getHttpServletRequest().getRequestURI());
        }
        
        @JsonProperty("code")
        public int getCode() {
            return code;
        }

        /**
         * code is read and written as the JSON property code; the setter returns this so calls can
         * be chained.
         */
        @JsonProperty("code")
        public Problem setCode(int code) {
            this.code = code;
            return this;
        } 
    }

    public ContainerRequestContext getRequestContext() {
        return requestContext;
    }

    public ResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    /**
     * Created on first successful call to getLogWriter and then reused by this instance.
     */
    private PrintWriter logWriter;

    /**
     * Loads the log writer class by name and builds it with the request context's hash code. If
     * any step fails, the error is printed and a writer that discards everything is returned
     * without being stored, so the next call tries again. The method is synchronized so that
     * concurrent first calls do not build two writers.
     */
    public synchronized PrintWriter getLogWriter() {
        if (logWriter == null) {
            try {
                Class<? extends PrintWriter> logWriterClass
                        = (Class<? extends PrintWriter>)Class.forName("net.galnelia.util.jersey.log.LogWriter");
                Constructor<? extends PrintWriter> constructor
                        = logWriterClass.getConstructor(int.class);
                logWriter = constructor.newInstance(getRequestContext().hashCode());
            } catch (Exception e) {
                e.printStackTrace();
                return new PrintWriter(new Writer() {
                    @Override
                    public void write(char[] cbuf, int off, int len) throws IOException {}
                    @Override
                    public void flush() throws IOException {}
                    @Override
                    public void close() throws IOException {}
                });
            }
       }
        return logWriter;
    }

    /**
     * Each print and println overload writes to standard output first, then to the log writer;
     * exceptions from the log writer are printed and not passed to the caller.
     */
    public void print(boolean b) {
        System.out.print(b);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(char c) {
        System.out.print(c);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(int i) {
        System.out.print(i);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(long l) {
        System.out.print(l);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(float f) {
        System.out.print(f);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(double d) {
        System.out.print(d);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.print(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null array is written as the text null explicitly, since PrintStream.print(char[]) throws
     * NullPointerException on null.
     */
    public void print(char[] s) {
        if (s != null) {
            System.out.print(s);
        } else {
            System.out.print("null");
        } 
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (s != null) {
                    w.print(s);
                } else {
                    w.print("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null is spelled out as null on both streams.
     */
    public void print(String s) {
        if (s != null) {
            System.out.print(s);
        } else {
            System.out.print("null");
        } 
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (s != null) {
                    w.print(s);
                } else {
                    w.print("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void print(Object obj) {
        if (obj != null) {
            System.out.print(obj);
        } else {
            System.out.print("null");
        } 
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (obj != null) {
                    w.print(obj);
                } else {
                    w.print("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as print, each stream adding its own line separator.
     */
    public void println() {
        System.out.println();
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(boolean b) {
        System.out.println(b);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(char c) {
        System.out.println(c);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(int i) {
        System.out.println(i);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(long l) {
        System.out.println(l);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(float f) {
        System.out.println(f);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(double d) {
        System.out.println(d);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.println(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null is handled explicitly, as in print(char[]).
     */
    public void println(char[] s) {
        if (s != null) {
            System.out.println(s);
        } else {
            System.out.println("null");
        }
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (s != null) {
                    w.println(s);
                } else {
                    w.println("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(String s) {
        if (s != null) {
            System.out.println(s);
        } else {
            System.out.println("null");
        }
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (s != null) {
                    w.println(s);
                } else {
                    w.println("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void println(Object obj) {
        if (obj != null) {
            System.out.println(obj);
        } else {
            System.out.println("null");
        }
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                if (obj != null) {
                    w.println(obj);
                } else {
                    w.println("null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The format is applied once per stream, so each argument is formatted twice; a bad format
     * throws from System.out before the log writer is tried, and that exception reaches the
     * caller.
     */
    public void printf(String format, Object ... args) {
        System.out.printf(format, args);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.printf(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * As printf above, with the locale applied to both streams.
     */
    public void printf(Locale l, String format, Object ... args) {
        System.out.printf(l, format, args);
        PrintWriter w = getLogWriter();
        if (w != null) {
            try {
                w.printf(l, format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines of the subclass's source file, loaded once per instance by getSource.
     */
    private String[] source;

    /**
     * Maps the outer class name to a path, so pkg.Foo$Bar becomes /WEB-INF/src/pkg/Foo.java, reads
     * the file as UTF-8 into lines and caches them. A missing file throws MissingResourceException
     * and nothing is cached, so a later call tries again.
     */
    protected String[] getSource()
            throws MissingResourceException, IOException {

        if (source == null) {
            String name = getClass().getName();
            int i = name.indexOf('$'); // 内部クラス名を除く
            if (i > 0) {
                name = name.substring(0, i);
            }
            String path = SOURCE_PATH + "/" + name.replace(".", "/") + ".java";
            // Needs the injected ServletContext; this is the web application's own file, not the
            // class path.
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
            source = lines.toArray(new String[0]);
        }
        return source;
    }

    /**
     * 呼び出し元の行以降にある最初のブロックコメントの本文を返します。
     * 
     */
    protected String below() throws MissingResourceException {

        // Index 0 is getStackTrace and index 1 is below itself, so index 2 is the method that
        // called below, and its line number starts the search.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // With two or fewer frames there is no caller to locate, and null is returned.
        if (trace.length <= 2) {
            return null;
        }
        int lineNumber = trace[2].getLineNumber();
        // A cached entry, including an empty one, is returned without reading the source again.
        String comment = comments.get(lineNumber);
        if (comment != null) {
            return comment;
        }
        
        StringBuilder sb = new StringBuilder();
        String[] source;
        // An I/O failure is rethrown unchecked; MissingResourceException passes through as
        // declared.
        try {
            source = getSource();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (int i = lineNumber, n = source.length; i < n; i++) {
            sb.append(source[i].trim());
            sb.append("\n");
        }
        // find() takes the first block comment after the call, however far below it lies.
        Matcher m = COMMENT.matcher(sb);
        if (m.find()) {
            comment = m.group(1);
            // The lines holding the delimiters are dropped; a comment on one or two lines is trimmed.
            int begin = comment.indexOf('\n') + 1, end = comment.lastIndexOf('\n');
            comment = begin <= end ? comment.substring(begin, end) : comment.trim();
        } else {
            // With no comment below, an empty string is returned and cached like a found comment.
            comment = "";
        }
        comments.put(lineNumber, comment);
        return comment;
    }
}
