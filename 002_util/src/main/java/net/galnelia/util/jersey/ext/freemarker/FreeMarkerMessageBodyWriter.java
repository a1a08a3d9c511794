/*
 * Renders a resource method's return value as an HTML response through a FreeMarker template named
 * by the Template annotation on that method. The runtime first asks isWriteable, which accepts the
 * value only when the method's annotations include a Template. writeTo then takes a Configuration
 * from a static map keyed by ServletContext, loads the named template from the webapp's
 * WEB-INF/templates directory and feeds the value to it as the data model. Each context's
 * Configuration is built lazily on its first write, under a double-checked lock.
 */
package net.galnelia.util.jersey.ext.freemarker;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * FreeMarkerが使用可能な{@link MessageBodyWriter}です。
 * 
 * <pre>
 * // JerseyServlet起動クラス(結果をFreeMarkerを使ってHTMLを作成する)
 * public class FreeMarkerJerseyServlet extends JerseyServlet {
 *     private static final long serialVersionUID = -8148080710168265697L;
 * 
 *     &#064;Override
 *     public Set&lt;Class&lt;?&gt;&gt; getEnableProviderClasses() {
 *         Set&lt;Class&lt;?&gt;&gt; providers = super.getEnableProviderClasses();
 *         providers.add(FreeMarkerMessageBodyWriter.class);
 *         return providers;
 *     }
 * }
 * 
 * // サーバ側のテンプレートファイルを格納するディレクトリ＆ファイルは次の通り。
 * // Webアプリのルート/WEB-INF/templates/Hello.ftl
 * 
 * // RESTサービスクラス(テンプレートを使ってレスポンスを作成する)
 * &#064;Path("/hello")
 * public static class HelloResource {
 *     &#064;GET
 *     &#064;Template(value = "Hello.ftl")
 *     public Model getHello() {
 *         return new Model();
 *     }
 * 
 *     public static class Model {
 *         public String getText() {
 *             return "Hello world!!";
 *         }
 *     }
 * }
 * </pre>
 */
@Provider
@Produces("text/html")
public class FreeMarkerMessageBodyWriter implements MessageBodyWriter<Object> {

    /**
     * FreeMarkerのテンプレート格納ディレクトリパス。
     */
    private static final String TEMPLATES_PATH = "/WEB-INF/templates";

    /**
     * コンフィグ
     */
    private static Map<ServletContext, Configuration> configurations = new ConcurrentHashMap<ServletContext, Configuration>();

    /**
     * Injected by the JAX-RS runtime; it is the key into the static configurations map and the
     * source of the template directory's real path, so it must be set before writeTo runs.
     */
    @Context
    protected ServletContext context;

    @Override
    public long getSize(Object obj, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime the length is not known in advance, since it depends on what the
        // template renders.
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The decision rests on the annotation alone, whatever the entity type, so any method
        // without Template is left to other writers.
        return getTemplateName(annotations) != null;
    }

    @Override
    public void writeTo(Object obj, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException,
            WebApplicationException {

        // Looking up the configuration and template before opening the writer means a missing
        // template fails with IOException before any byte is written.
        Configuration config = getConfiguration();
        String templateName = getTemplateName(annotations);
        freemarker.template.Template template = config.getTemplate(templateName);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(entityStream, "UTF-8"));
        try {
            // The returned object becomes the template's data model, so a getter such as getText()
            // is reachable in the template as text.
            template.process(obj, writer);
        } catch (TemplateException e) {
            // Wrapping the TemplateException in WebApplicationException with no explicit status
            // makes the runtime answer with a 500 error.
            throw new WebApplicationException(e);
        } finally {
            // Closing flushes the buffered UTF-8 bytes into entityStream and closes entityStream
            // as well.
            writer.close();
        }
    }

    /**
     * コンフィグレーションを取得します。
     * 
     * @return コンフィグレーション
     * @throws IOException 入出力例外
     */
    protected Configuration getConfiguration() throws IOException {
        // The first lookup takes no lock; the ConcurrentHashMap makes it safe to read while
        // another thread inserts.
        Configuration config = configurations.get(context);

        if (config == null) {
            synchronized (configurations) {
                // Checked again under the lock so that two threads that both missed above build
                // only one Configuration per context.
                config = configurations.get(context);
                if (config == null) {
                    config = createConfiguration();
                    configurations.put(context, config);
                }
            }
        }
        return config;
    }

    /**
     * コンフィグレーションを生成します。
     * 
     * @return コンフィグレーション
     * @throws IOException 入出力例外
     */
    protected Configuration createConfiguration() throws IOException {
        Configuration config = new Configuration(Configuration.VERSION_2_3_23);
        // Template names resolve against this directory on disk, so Template("Hello.ftl") reads
        // <webapp root>/WEB-INF/templates/Hello.ftl.
        config.setDirectoryForTemplateLoading(new File(context.getRealPath(TEMPLATES_PATH)));
        // Template files are read as UTF-8, the same encoding writeTo uses for the response.
        config.setDefaultEncoding("UTF-8");
        return config;
    }

    /**
     * テンプレート名を取得します。
     * 
     * @param annotations アノテーション
     * @return テンプレート名
     */
    protected String getTemplateName(Annotation[] annotations) {
        // The first Template annotation found wins; null comes back when there is none, and
        // isWriteable depends on that.
        for (Annotation annotation : annotations) {
            if (annotation instanceof Template) {
                Template template = (Template) annotation;
                return template.value();
            }
        }
        return null;
    }
}
