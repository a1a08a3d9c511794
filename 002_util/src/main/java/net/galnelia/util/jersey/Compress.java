/*
 * Runtime name-binding marker that ties annotated resources to matching filters.
 */
package net.galnelia.util.jersey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Compress { }
