/*
 * Wraps each Jersey resource-method call. Before the call it writes the resource class, method,
 * annotations and argument values to a "-req.rsc" file in the log directory, then runs the method.
 * On a failure it appends a trimmed stack trace to the resource's own log writer and rethrows. The
 * request context, resource info and writer come by reflection from public no-argument getters on
 * the resource instance, so logging is skipped for resources lacking them. A null result from a
 * method producing application/json is replaced by a marker that serializes as JSON null.
 */
package net.galnelia.util.jersey.log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

public class InvocationLogger implements InvocationHandler {

	/**
	 * Group 1 matches a double-quoted string with its escapes so it can be kept; any other match
	 * is an identifier plus its following dot, unless "class" comes next.
	 */
	private static final Pattern SIMPLE_NAME = Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\")|\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.(?!class\\b)");

	private static final NullObject NULL = new NullObject();

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Logging failures are printed and never stop the call itself.
			log(proxy, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// method.invoke wraps a thrown exception in InvocationTargetException; logThrowable
			// logs the cause, but the wrapper itself is what gets rethrown.
			Object result = method.invoke(proxy, args);
			if (result == null) {
				try {
					// In JAX-RS a null entity gives an empty 204 response; the marker makes
					// Jackson write the body null instead. Any failure in the check leaves the
					// result null.
					if (isProduceMediaTypeJson(method)) {
						result = NULL;
					}
				} catch (Exception e) {
					// ignore
				}
			}
			return result;
		} catch (Throwable t) {
			try {
				logThrowable(proxy, method, t);
			} catch (Exception e) {
				e.printStackTrace();
			}
			throw t;
		}
	}

	private static boolean isProduceMediaTypeJson(Method method) {
		// A method without its own @Produces takes the class's, as Jersey does.
		Annotation[] annotations = method.isAnnotationPresent(Produces.class) ? method.getAnnotations() : method.getDeclaringClass().getAnnotations();
		if (annotations != null) {
			for (int i =0; i < annotations.length; i++) {
				Annotation annotation = annotations[i];
				if (annotation instanceof Produces) {
					Produces produces = (Produces)annotation;
					for (String s : produces.value()) {
						// Media-type parameters are dropped before comparing, so
						// "application/json; charset=UTF-8" matches.
						if ("application/json".equals(s.split(";")[0].trim())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void log(Object proxy, Object[] args) throws IOException {
		// getRequestContext の呼び出し
		ContainerRequestContext requestContext = getRequestContext(proxy);
		if (requestContext == null) {
			return;
		}
		// getResourceInfo の呼び出し
		ResourceInfo resourceInfo = getResourceInfo(proxy);
		if (resourceInfo == null) {
			return;
		}
		// ファイル定義
		String base = UniqueDatetime.get() + "-" + ProcessIdentifier.getId() + String.format("-%08x", requestContext.hashCode());
		File rscTmp = new File(FileManager.TMP_DIR, base + "-req.rsc.tmp");
		File rsc = new File(FileManager.TMP_DIR, base + "-req.rsc");
		// 呼び出し情報の取得
		Class<?> cls = resourceInfo.getResourceClass();
		Method method = resourceInfo.getResourceMethod();
		// ログ出力処理
		BufferedWriter w = null;
		try {
			// Written to a ".tmp" file and renamed only once complete, so the readable "-req.rsc"
			// never appears half-written; its name does not end in "-req.hdr", so it adds nothing
			// to FileManager's count.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rscTmp), StandardCharsets.UTF_8));
			// クラスアノテーションを取得して出力
			Annotation[] clsAnnotations = cls.getAnnotations();
			if (clsAnnotations != null) {
				w.write("Class-Annotations: ");
				for (int i = 0; i < clsAnnotations.length; i++) {
					w.write(getSimpleName(clsAnnotations[i]));
					if (i + 1 < clsAnnotations.length) {
						w.write(',');
						w.write(' ');
					}
				}
				w.write('\r');
				w.write('\n');
			}
			w.write("Class: ");
			w.write(cls.getName());
			w.write('\r');
			w.write('\n');
			// メソッドアノテーションを取得して出力
			Annotation[] methodAnnotations = method.getAnnotations();
			if (methodAnnotations != null) {
				w.write("Method-Annotations: ");
				for (int i = 0; i < methodAnnotations.length; i++) {
					w.write(getSimpleName(methodAnnotations[i]));
					if (i + 1 < methodAnnotations.length) {
						w.write(',');
						w.write(' ');
					}
				}
				w.write('\r');
				w.write('\n');
			}
			w.write("Method: ");
			w.write(getSimpleName(method.getGenericReturnType()));
			w.write(' ');
			w.write(method.getName());
			w.write('\r');
			w.write('\n');
			// 引数を取得して出力
			if (method.getParameterCount() > 0) {
				for (int i =0; i < method.getParameterCount(); i++) {
					w.write("Parameter: ");
					// Produces lines such as "Parameter: @QueryParam(...) String id = 5"; the name
					// appears only when the class was compiled with parameter names.
					Annotation[] annotations = method.getParameterAnnotations()[i];
					for ( int j = 0; j < annotations.length; j++) {
						w.write(getSimpleName(annotations[j]));
						w.write(' ');
					}
					w.write(getSimpleName(method.getGenericParameterTypes()[i]));
					if (method.getParameters()[i].isNamePresent()) {
						w.write(' ');
						w.write(method.getParameters()[i].getName());
					}
					// An argument whose toString throws is reported, and the rest of the line is
					// still written.
					try {
						w.write(" = " + args[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					w.write('\r');
					w.write('\n');
				}
			}
			// Clearing w after the close means the finally block closes the writer only when a
			// failure came first.
			w.close();
			w = null;
			rscTmp.renameTo(rsc);
			FileManager.append(rsc);
		} finally {
			if (w != null) {
				w.close();
			}
		}
	}

	private void logThrowable(Object proxy, Method method, Throwable t) {
		PrintWriter logWriter = getLogWriter(proxy);
		if (logWriter == null) {
			return;
		}
		// Failures from method.invoke arrive wrapped; the cause is what the resource threw.
		if (t instanceof InvocationTargetException) {
			t = t.getCause();
		}
		Class<?> cls = proxy.getClass();
		StringBuilder sb = new StringBuilder();
		sb.append("---- EXCEPTION START ----\r\n");
		while (t != null) {
			sb.append(t + "\r\n");
			StackTraceElement[] stes = t.getStackTrace();
			int count = stes.length;
			// Each trace is cut just after the first frame in the resource class's method of this
			// name, which drops the framework frames below it. For example, a 40-frame trace with
			// that frame at index 2 prints 3 frames. The last frame is never taken as the cut, and
			// with no match the trace is printed whole.
			for (int i = 0 ; i < stes.length - 1; i++) {
				if (stes[i].getClassName().equals(cls.getName()) && stes[i].getMethodName().equals(method.getName())) {
					count = i + 1;
					break;
				}
			}
			for (int i = 0; i < count; i++) {
				StackTraceElement ste = stes[i];
				sb.append("\tat " + ste + "\r\n");
			}
			// Causes are followed until null, each introduced by "Caused by: ".
			t = t.getCause();
			if (t != null) {
				sb.append("Caused by: ");
			}
		}
		sb.append("---- EXCEPTION END   ----");
		// The block ends without a line break, and the writer is neither flushed nor closed here.
		logWriter.print(sb.toString());
	}

	/**
	 * Returns null, after printing the error, when the instance has no public getRequestContext()
	 * or calling it fails; a return of another type throws ClassCastException to the caller.
	 */
	private static ContainerRequestContext getRequestContext(Object proxy) {
		Method getRequestContext = null;
		try {
			getRequestContext = proxy.getClass().getMethod("getRequestContext");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (getRequestContext == null) {
			return null;
		}
		ContainerRequestContext requestContext = null;
		try {
			requestContext = (ContainerRequestContext)getRequestContext.invoke(proxy);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return requestContext;
	}

	/**
	 * Same lookup as getRequestContext, for getResourceInfo().
	 */
	private static ResourceInfo getResourceInfo(Object proxy) {
		Method getResourceInfo = null;
		try {
			getResourceInfo = proxy.getClass().getMethod("getResourceInfo");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (getResourceInfo == null) {
			return null;
		}
		ResourceInfo resourceInfo = null;
		try {
			resourceInfo = (ResourceInfo)getResourceInfo.invoke(proxy);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return resourceInfo;
	}

	/**
	 * Same lookup as getRequestContext, for getLogWriter().
	 */
	private static PrintWriter getLogWriter(Object proxy) {
		Method getLogWriter = null;
		try {
			getLogWriter = proxy.getClass().getMethod("getLogWriter");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (getLogWriter == null) {
			return null;
		}
		PrintWriter logWriter = null;
		try {
			logWriter = (PrintWriter)getLogWriter.invoke(proxy);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return logWriter;
	}

	private static String getSimpleName(Type genericType) {
		return getSimpleName(genericType.getTypeName());
	}

	private static String getSimpleName(Annotation annotation) {
		return getSimpleName(annotation.toString());
	}

	/**
	 * Each dotted package or outer prefix is removed, so "java.util.List<java.lang.String>"
	 * becomes "List<String>". Only identifiers match, so the leading '@' of an annotation stays;
	 * quoted values are kept whole, and so is the name before a class literal's "class".
	 */
	private static String getSimpleName(String genericTypeName) {
		StringBuffer sb = new StringBuffer();
		Matcher m = SIMPLE_NAME.matcher(genericTypeName);
		while (m.find()) {
			// quoteReplacement keeps a '$' or '\' inside a quoted value from being read as a group
			// reference.
			m.appendReplacement(sb, m.group(1) == null ? "" : Matcher.quoteReplacement(m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Jackson uses NullObjectSerializer for this type, so the marker's body is the JSON literal
	 * null.
	 */
	@JsonSerialize(using=NullObjectSerializer.class)
	public static class NullObject {
	}

	public static class NullObjectSerializer extends JsonSerializer<NullObject> {

		@Override
		public void serialize(NullObject value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
			gen.writeNull();
		}
	}
}
