package com.cydetia.webapp.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

import org.ietf.jgss.GSSCredential;

/**
 * Utility class which makes calls to the AS400 system for information and also wraps the creation of those objects
 * through reflection.
 *
 */
public class AS400Util
{
	/**
	 * Fully qualified path for the AS400 system class
	 */
	public static final String	AS400System = "com.ibm.as400.access.AS400";

	/**
	 * Get the authenticated user for the passed GSS credential 
	 * @param cred - the GSS credential to return a user for
	 * @return String - the user
	 * @throws Exception
	 */
	public static String authenticate(GSSCredential cred) throws Exception
	{
		// The system connected to is the host this JVM runs on, reached by its local hostname.
		InetAddress localhost = InetAddress.getLocalHost();
		String hostname = localhost.getHostName();

		Class<?>[] parameterTypes = {String.class};
		Object[] constructorParams = {hostname};
		
		// Built by reflection so this class loads without the IBM toolbox library; if it is
		// absent, ClassNotFoundException surfaces only when this method runs.
		Object i5SystemObj = loadCreateClassObject(AS400System, parameterTypes, constructorParams);

		Class<?> AS400SystemClass = Class.forName(AS400System);
		
		//pass the credential
		Class[] argTypes_cred = {Object.class};
		Method as400System_setGSSCredential = AS400SystemClass.getMethod("setGSSCredential", argTypes_cred);
		// The credential must be set before connectService below, which performs the sign-on.
		as400System_setGSSCredential.invoke(i5SystemObj, cred);
		
		//set the connection options
		Field as400System_GSS_OPTION_MANDATORY = AS400SystemClass.getField("GSS_OPTION_MANDATORY");
		Class[] argTypes_int = {int.class};
		Method as400System_setGSSOption = AS400SystemClass.getMethod("setGSSOption", argTypes_int);
		// The option constant is static, so getInt(null) reads it without an instance.
		as400System_setGSSOption.invoke(i5SystemObj, as400System_GSS_OPTION_MANDATORY.getInt(null));
		
		Field as400System_SIGNON = AS400SystemClass.getField("SIGNON");
		Method as400System_connectService = AS400SystemClass.getMethod("connectService", argTypes_int);
		// A sign-on failure arrives as an InvocationTargetException wrapping the toolbox
		// exception.
		as400System_connectService.invoke(i5SystemObj, as400System_SIGNON.getInt(null));
		
		Method as400System_disconnectAllServices = AS400SystemClass.getMethod("disconnectAllServices");
		// Services are closed before the user id is read; the id is taken from the object's own
		// state.
		as400System_disconnectAllServices.invoke(i5SystemObj);
		
		Method as400System_getUserId = AS400SystemClass.getMethod("getUserId");
		// Returns the user id the sign-on resolved from the credential.
		return (String) as400System_getUserId.invoke(i5SystemObj);
	}

	/**
	 * Creates an object by calling Class.forName on String object name
	 * Uses empty parameter type and args objects
	 * @param className - the classname to create
	 * @return Object
	 * @throws Exception
	 */
	public static Object loadCreateClassObject(String className) throws Exception
	{
		// Null type and argument arrays act as empty ones, so this selects the public no-argument
		// constructor.
		return loadCreateClassObject(className, null, null);
	}
	
	/**
	 * Creates an object by calling Class.forName on String object name
	 * @param className - the value passed to Class.forName
	 * @param parameterTypes - the parameter type object for the constructor of the object
	 * @param constructorArgs - the arguments to pass to the object constructor
	 * @return Object
	 * @throws Exception
	 */
	public static Object loadCreateClassObject(String className, Class<?>[] parameterTypes, Object[] constructorArgs) throws Exception
	{
		//use Class.forName to create an instance of the class which is represented as a String
		Class<?> forNameClass = Class.forName(className);
		return loadCreateClassObject(forNameClass, parameterTypes, constructorArgs);
	}
	
    /**
     * Creates an object based on a Class object reference
	 * Uses empty parameter type and args objects
     * @param forNameClass - the Class object to be used
     * @return Object
     * @throws Exception
     */
	public static Object loadCreateClassObject(Class<?> forNameClass) throws Exception
	{
		return loadCreateClassObject(forNameClass, null, null);
	}

    /**
     * Creates an object based on a Class object reference
     * @param forNameClass - the Class object to be used
     * @param parameterTypes - the parameter type object for the constructor of the object
     * @param constructorArgs - the arguments to pass to the object constructor
     * @return Object
     * @throws Exception
     */
	public static Object loadCreateClassObject(Class<?> forNameClass, Class<?>[] parameterTypes, Object[] constructorArgs) throws Exception
	{
		// Only public constructors match, and the types must match exactly. A subtype or a boxed
		// type for a primitive gives NoSuchMethodException.
		Constructor<?> classConstructor = forNameClass.getConstructor(parameterTypes);
		
		return classConstructor.newInstance(constructorArgs);
	}	
}
