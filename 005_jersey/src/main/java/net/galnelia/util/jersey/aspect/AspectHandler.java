package net.galnelia.util.jersey.aspect;

import java.lang.reflect.Method;

/**
 * AOPの制御を行います。
 *
 */
public interface AspectHandler {

	/**
	 * 対象のメソッドが処理される前に実行されます。
	 *
	 * @param target
	 * @param method
	 * @param args
	 */
	public void onBeforeExecution(Object target, Method method, Object[] args);
	/**
	 * 対象のメソッドが処理された後、例外発生の判定前に実行されます。
	 *
	 * @param target
	 * @param method
	 * @param args
	 */
	public void onAfterExecution(Object target, Method method, Object[] args);
	/**
	 * Called after onAfterExecution when the target method returns normally; returnValue is its
	 * result.
	 */
	public void onAfterReturning(Object target, Method method, Object[] args, Object returnValue);
	/**
	 * Called after onAfterExecution instead of onAfterReturning when the target method throws e.
	 */
	public void onAfterThrowing(Object target, Method method, Object[] args, Throwable e);

	/**
	 * 対象となるメソッドを無視する場合に付加します。
	 *
	 */
	public static interface Ignore {
	}
}
