/*
 * Records which resource class and method each JAX-RS request was matched to. filter names the
 * file from the UniqueDatetime value, the process id and the request context's hash, and writes
 * the annotations, names, return type and one line per parameter as UTF-8 text with CRLF line
 * ends. It then renames the file and passes it to FileManager.append. The getSimpleName overloads
 * turn types and annotations into text and strip package qualifiers with SIMPLE_NAME.
 */
package net.galnelia.util.jersey.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(4999)
public class ResourceLogger implements ContainerRequestFilter
{
	/**
	 * Strips package qualifiers. Each identifier that ends in a dot, outside quoted values and
	 * before a class literal's "class", is dropped, so java.util.List<java.lang.String> becomes
	 * List<String>. Group 1 is a quoted value, which is kept.
	 */
	private static final Pattern SIMPLE_NAME = Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\")|\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.(?!class\\b)");

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private HttpServletRequest httpServletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// The hash is written as eight hex digits, so a hash of 255 gives "-000000ff"; together
		// with the timestamp and the process id it keeps each request's file name distinct.
		String base = UniqueDatetime.get() + "-" + ProcessIdentifier.getId() + String.format("-%08x", requestContext.hashCode());
		// Content is written under the .tmp name first, so the final -req.rsc name appears only
		// after the writer has been closed.
		File rscTmp = new File(FileManager.TMP_DIR, base + "-req.rsc.tmp");
		File rsc = new File(FileManager.TMP_DIR, base + "-req.rsc");

		Class<?> cls = resourceInfo.getResourceClass();
		Method method = resourceInfo.getResourceMethod();

		BufferedWriter w = null;
		try
		{
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rscTmp), StandardCharsets.UTF_8));
			{
				Annotation[] clsAnnotations = cls.getAnnotations();
				// An empty array still writes the header, which leaves the line as
				// "Class-Annotations: " followed by CRLF.
				if(clsAnnotations != null)
				{
					w.write("Class-Annotations: ");
					for(int i = 0;i < clsAnnotations.length;++i)
					{
						w.write(getSimpleName(clsAnnotations[i]));
						if((i + 1) < clsAnnotations.length)
						{
							w.write(',');
							w.write(' ');
						}
					}
					w.write('\r');
					w.write('\n');
				}
			}
			w.write("Class: ");
			w.write(cls.getName());
			w.write('\r');
			w.write('\n');

			{
				Annotation[] methodAnnotations = method.getAnnotations();
				if(methodAnnotations != null)
				{
					w.write("Method-Annotations: ");
					for(int i = 0;i < methodAnnotations.length;++i)
					{
						w.write(getSimpleName(methodAnnotations[i]));
						if((i + 1) < methodAnnotations.length)
						{
							w.write(',');
							w.write(' ');
						}
					}
					w.write('\r');
					w.write('\n');
				}
			}
			w.write("Method: ");
			w.write(getSimpleName(method.getGenericReturnType()));
			w.write(' ');
			w.write(method.getName());
			w.write('\r');
			w.write('\n');
			if(method.getParameterCount() > 0)
			{
				for(int i = 0; i < method.getParameterCount(); ++i)
				{
					w.write("Parameter: ");
					// Each annotation on the parameter is written shortened and followed by a
					// space, and then comes the parameter's shortened generic type.
					Annotation[] annotations = method.getParameterAnnotations()[i];
					for(int j = 0; j < annotations.length; ++j)
					{
						w.write(getSimpleName(annotations[j]));
						w.write(' ');
					}
					w.write(getSimpleName(method.getGenericParameterTypes()[i]));
					// The name is present only when the class was compiled with parameter names
					// kept; otherwise the line ends at the type.
					if(method.getParameters()[i].isNamePresent())
					{
						w.write(' ');
						w.write(method.getParameters()[i].getName());
					}
					w.write('\r');
					w.write('\n');
				}
			}

			// Closing here flushes the file before the rename, and setting w to null stops the
			// finally block from closing it a second time.
			w.close();
			w = null;

			rscTmp.renameTo(rsc);
			FileManager.append(rsc);
		}
		finally
		{
			// w is still set here only when a write failed; the writer is closed and the .tmp file
			// is left in place.
			if(w != null)
			{
				w.close();
			}
		}
	}

	private static String getSimpleName(Type genericType)
	{
		return getSimpleName(genericType.getTypeName());
	}
	private static String getSimpleName(Annotation annotation)
	{
		return getSimpleName(annotation.toString());
	}
	private static String getSimpleName(String genericTypeName)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = SIMPLE_NAME.matcher(genericTypeName);
		while(m.find())
		{
			// A quoted value from group 1 goes through quoteReplacement, so any $ or backslash in
			// it is copied literally; any other match, a qualifier with its dot, is replaced by
			// nothing.
			m.appendReplacement(sb, m.group(1) == null ? "" : Matcher.quoteReplacement(m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
