/*
 * Wraps a delegate object and forwards each XMLReader parse overload to it by reflection, so the
 * delegate need not implement XMLReader itself. Each constructor fixes parserClass, then
 * initialize checks which XMLReader method signatures the delegate's class offers publicly, stores
 * them by signature string, and creates a delegate through the public no-argument constructor if
 * none was supplied. Every parse call looks up its own signature key and invokes the stored
 * method. PropertyReader builds one from the class name in an xml.parser attribute and calls
 * parse(XMLParser).
 */
package com.renletro.utils.xml;

import com.renletro.error.RenletroRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This {@link XMLReader} implementation allows for a delegate to handle the work, and yet this implementation to remain hidden.
 * The ProxyReader can be used to call arbitrary implementations of the reader methods that also do translation.
 * <p>
 * The delegate that the ProxyReader uses is any class that implements some of the methods of {@link XMLReader}. When the
 * ProxyReader is created it does a sanity check that the delegate has a default constructor and ensures that one of the other
 * methods is implemented. Only this combination is considered valid.
 * </p>
 */
public class ProxyReader implements XMLReader<Object> {

    private static Logger logger = LogManager.getLogger(ProxyReader.class);

    /**
     * These keys must match what buildName produces: the method name, then the fully qualified
     * parameter class names inside parentheses, joined by commas with no spaces.
     */
    private static final String METHOD_PARSE_PARSER = "parse(com.renletro.utils.xml.XMLParser)";
    private static final String METHOD_PARSE_INPUTSTREAM = "parse(java.io.InputStream)";
    private static final String METHOD_PARSE_INPUTSTREAM_ENCODING = "parse(java.io.InputStream,java.lang.String)";
    private static final String METHOD_PARSE_URI = "parse(java.net.URI)";
    private static final String METHOD_PARSE_READER = "parse(java.io.Reader)";
    private static final String METHOD_PARSE_STRING = "parse(java.lang.String)";

    /**
     * Set by every constructor before initialize runs, because testMethods and createInstance both
     * read it.
     */
    private Class<?> parserClass;
    /**
     * Either supplied by the caller or created by createInstance; every delegated call is invoked
     * on this object.
     */
    private Object instance;

    /**
     * Filled only by testMethods; a signature absent here makes the matching parse overload throw
     * instead of invoking.
     */
    private Map<String, Method> xmlSerializerMethods = new HashMap<String, Method>();

    /**
     * Creates a new instance of ProxyReader.
     *
     * @param className Class name of the delegate
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     */
    public ProxyReader(String className) throws ClassNotFoundException, IllegalArgumentException {
        // Passing false loads the class without running its static initializers; they run later,
        // when createInstance constructs it.
        parserClass = Class.forName(className, false, ProxyReader.class.getClassLoader());
        initialize(null);
    }

    /**
     * Creates a new instance of ProxyReader.
     *
     * @param instance An object instance to delegate to
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     */
    public ProxyReader(Object instance) throws ClassNotFoundException, IllegalArgumentException {
        // A null instance fails here with a NullPointerException, before any method check.
        parserClass = instance.getClass();
        this.instance = instance;
        // Passing the instance makes initialize skip createInstance, so the supplied object is
        // used as is.
        initialize(instance);
    }

    /**
     * Creates a new instance of ProxyReader.
     *
     * @param parserClass The delegate class, instantiated through its default constructor
     * @throws IllegalArgumentException
     */
    public ProxyReader(Class<? extends XMLReader<?>> parserClass) throws IllegalArgumentException {
        super();
        this.parserClass = parserClass;
        initialize(null);
    }

    /**
     * Checks methods before creating the instance, so a class with no matching methods is never
     * constructed. Every failure is logged and rethrown as IllegalArgumentException, the only
     * exception the constructors declare besides ClassNotFoundException.
     */
    private void initialize(Object alreadyInstantiated) throws IllegalArgumentException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating ProxyXMLReader for class: " + parserClass);
        }
        try {
            // test methods
            testMethods();

            // perform creation of the object
            if (null == alreadyInstantiated) {
                createInstance();
            }
        } catch (IllegalArgumentException e) {
            logger.error("Failed to create ProxyReader, the supplied delegate [" + parserClass.getName() + "] does not provide the correct constructor or methods", e);
            throw new IllegalArgumentException(e);

        } catch (SecurityException e) {
            logger.error("Failed to create ProxyReader because of a Security access problem with delegate [" + parserClass.getName() + "]", e);
            throw new IllegalArgumentException(e);

        } catch (InstantiationException e) {
            logger.error("Failed to create ProxyReader, unable to instantiate delegate [" + parserClass.getName() + "]", e);
            throw new IllegalArgumentException(e);

        } catch (IllegalAccessException e) {
            logger.error("Failed to create ProxyReader, the supplied delegate [" + parserClass.getName() + "] does not provide the correct constructor or methods", e);
            throw new IllegalArgumentException(e);

        } catch (InvocationTargetException e) {
            logger.error("Failed to create ProxyReader, the supplied delegate [" + parserClass.getName() + "] does not provide the correct constructor or methods", e);
            throw new IllegalArgumentException(e);

        } catch (NoSuchMethodException e) {
            logger.error("Failed to create ProxyReader, the supplied delegate [" + parserClass.getName() + "] does not provide the correct constructor", e);
            throw new IllegalArgumentException(e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Finished creating ProxyXMLReader for class: " + parserClass);
        }
    }

    /**
     * A null parameter-type array asks for the public no-argument constructor; if there is none,
     * NoSuchMethodException reaches the matching catch in initialize.
     */
    private void createInstance() throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        // create an instance of the Class I am proxying
        instance = parserClass.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
    }

    /**
     * Walks every public method declared on the XMLReader interface and looks up a public method
     * of the same name and parameter types on parserClass, inherited ones included. Missing
     * methods only log a warning; construction fails only if none at all match.
     */
    private void testMethods() throws SecurityException, NoSuchMethodException {

        Method[] required = XMLReader.class.getMethods();
        Method found = null;
        for (Method requiredMethod : required) {
            try {
                // evaluate if there is a corresponding method
                if (logger.isDebugEnabled()) {
                    logger.debug("Testing Proxied XMLReader [" + parserClass + "] supports Method [" + requiredMethod + "]...");
                }
                found = parserClass.getMethod(requiredMethod.getName(), requiredMethod.getParameterTypes());
                // The key comes from the found method, but its parameter types equal the required
                // ones, so it matches the constant for that overload.
                xmlSerializerMethods.put(buildName(found), found);
            } catch (NoSuchMethodException e) {
                logger.warn("Proxied XMLReader [" + parserClass + "] does not support the method: " + buildName(requiredMethod));
            } catch (NullPointerException e) {
                logger.warn("Proxied XMLReader [" + parserClass + "] does not support the method: " + buildName(requiredMethod));
            }
        }
        if (xmlSerializerMethods.isEmpty()) {
            throw new NoSuchMethodException("No methods of the XMLReader are supported!");
        }
    }

    /**
     * Builds the signature key from the method's name and parameter types, for example
     * parse(InputStream, String) gives "parse(java.io.InputStream,java.lang.String)".
     */
    private String buildName(Method found) {
        if (logger.isDebugEnabled()) {
            logger.debug("Build method name for: " + found);
        }
        StringBuilder name = new StringBuilder(24);
        Class<?>[] parameters = found.getParameterTypes();
        name.append(found.getName()).append("(");
        for (int i = 0; i < parameters.length; i++) {
            // A comma goes before every parameter except the first, so there is never a trailing
            // comma and no spaces.
            if (i != 0) {
                name.append(",");
            }
            name.append(parameters[i].getName());
        }
        name.append(")");

        return name.toString();
    }

    @Override
    public Object parse(XMLParser parser) throws XMLParserException, IOException {
        // Returns whatever the delegate returns; a delegate without this signature leads to
        // RenletroRuntimeException rather than a null result.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_PARSER);
        try {
            if (null != method) {
                return method.invoke(instance, parser);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_PARSER);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            // Unwraps the delegate's own exception so XMLParserException and IOException reach the
            // caller unchanged; any other cause is wrapped by reportError. Only this overload
            // unwraps causes this way.
            Throwable cause = e.getCause();
            if (cause instanceof XMLParserException) {
                throw (XMLParserException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            reportError(method, e);
        }

        // reportError always throws, so this line is reached only to satisfy the compiler.
        return null;
    }

    @Override
    public Object parse(InputStream in) throws XMLParserException, IOException {
        // Unlike parse(XMLParser), this overload wraps every delegate exception, IOException
        // included, in RenletroRuntimeException.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_INPUTSTREAM);
        try {
            if (null != method) {
                return method.invoke(instance, in);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_INPUTSTREAM);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            reportError(method, e);
        }

        return null;
    }

    @Override
    public Object parse(URI in) throws XMLParserException, IOException {
        // Same lookup-then-invoke pattern, keyed on the URI signature; a delegate lacking it
        // produces RenletroRuntimeException.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_URI);
        try {
            if (null != method) {
                return method.invoke(instance, in);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_URI);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            reportError(method, e);
        }

        return null;
    }

    /**
     * Always throws, keeping the caught exception as the cause and naming the delegated method in
     * its signature form.
     */
    private void reportError(Method method, Exception e) {
        throw new RenletroRuntimeException("ProxyReader has caught and wrapped an Exception that occured when attempting to delegate a call to: " + buildName(method), e);
    }

    @Override
    public Object parse(InputStream in, String encoding) throws XMLParserException, IOException {
        // Arguments are passed in the same order as in the key: the stream first, then the
        // encoding name.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_INPUTSTREAM_ENCODING);
        try {
            if (null != method) {
                // The encoding string goes to the delegate as given.
                return method.invoke(instance, in, encoding);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_INPUTSTREAM_ENCODING);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            reportError(method, e);
        }

        return null;
    }

    @Override
    public Object parse(Reader in) throws XMLParserException, IOException {
        // Looks up the Reader signature; a delegate that offers only other overloads makes this
        // call throw.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_READER);
        try {
            if (null != method) {
                return method.invoke(instance, in);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_READER);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            reportError(method, e);
        }

        return null;
    }

    @Override
    public Object parse(String in) throws XMLParserException, IOException {
        // Looks up the String signature, which is distinct from the Reader, URI and InputStream
        // keys even though all are named parse.
        Method method = xmlSerializerMethods.get(METHOD_PARSE_STRING);
        try {
            if (null != method) {
                // The string is handed to the delegate as is; whether it holds XML text or a
                // location depends on the delegate.
                return method.invoke(instance, in);
            }
            throw new RenletroRuntimeException("ProxyWriter delegate does not support method: " + METHOD_PARSE_STRING);

        } catch (IllegalArgumentException e) {
            reportError(method, e);

        } catch (IllegalAccessException e) {
            reportError(method, e);

        } catch (InvocationTargetException e) {
            reportError(method, e);
        }

        return null;
    }
}
