/*
 * Resolves resource ids by name at run time by reflecting over the generated R nested classes, so
 * callers can name resources with strings. Each getter reads the public static field of that name
 * as an int. Any failure, whether a missing name or a field of the wrong type, is rethrown as a
 * plain Exception whose message names the class and field, without the original cause.
 */
package com.zalvanor.android.app.ebookreader;

import java.lang.reflect.Field;

public class RResource {
	private static Class<R.layout> layoutClass = null;
	private static Class<R.string> stringClass = null;
	private static Class<R.id> idClass = null;
	private static Class<R.drawable> drawableClass = null;
	private static Class<R.anim> animClass = null;
	private static Class<R.styleable> styleableClass = null;
	private static Class<R.style> styleClass = null;
	
	static{
		layoutClass = R.layout.class;
		idClass = R.id.class;
		drawableClass = R.drawable.class;
		animClass = R.anim.class;
		styleableClass = R.styleable.class;
		styleClass = R.style.class;
		stringClass = R.string.class;
	}
	public static int getStyle(String name)throws Exception{
		try{
			Field field = styleClass.getField(name);
			field.setAccessible(true);
			// The field is static, so the object passed to getInt is ignored and only the field's
			// own value is read.
			int id = field.getInt(styleClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("styleClass field "+name+" not found ");
		}
	}
	
	public static int getString(String name)throws Exception{
		try{
			Field field = stringClass.getField(name);
			field.setAccessible(true);
			int id = field.getInt(stringClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("stringClass field "+name+" not found ");
		}
	}
	
	public static int getLayout(String name)throws Exception{
		try{
			Field field = layoutClass.getField(name);
			field.setAccessible(true);
			int id = field.getInt(layoutClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("layoutClass field "+name+" not found ");
		}
	}
	
	public static int getId(String name)throws Exception{
		try{
			Field field = idClass.getField(name);
			field.setAccessible(true);
			int id = field.getInt(idClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("idClass field "+name+" not found ");
		}
	}
	
	public static int getDrawable(String name)throws Exception{
		try{
			Field field = drawableClass.getField(name);
			field.setAccessible(true);
			// For example, getDrawable("menu_bar") returns the int stored in R.drawable.menu_bar,
			// and an unknown name ends in the drawableClass exception.
			int id = field.getInt(drawableClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("drawableClass field "+name+" not found ");
		}
	}
	
	public static int getAnim(String name)throws Exception{
		try{
			Field field = animClass.getField(name);
			field.setAccessible(true);
			int id = field.getInt(animClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("animClass field "+name+" not found ");
		}
	}
	
	public static Object getStyleable(String name)throws Exception{
		Object obj = Integer.valueOf(0);
		try{
			Field field = styleableClass.getField(name);
			field.setAccessible(true);
			// getInt only succeeds on int fields, so styleable entries that are int arrays fail
			// here and surface as the not-found exception. A hit is returned boxed as an Integer.
			Object id = field.getInt(styleableClass);
			field.setAccessible(false);
			return id;
		}catch(Exception e){
			throw new Exception("styleableClass field "+name+" not found ");
		}
	}
}
