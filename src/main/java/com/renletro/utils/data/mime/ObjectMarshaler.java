/*
 * Marshals any object in two steps on each call: first it resolves a class for the object, then it
 * hands the object to the marshaler that the default MarshalerFactory returns for that class and
 * the MIME type given at construction. All three marshal overloads follow these same steps, and no
 * state beyond the MIME type is kept between calls. Every unmarshal method throws
 * ParsingException, and isUnmarshalingSupported reports false.
 */
package com.renletro.utils.data.mime;

import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;

/**
 * Marshals Objects by delegating to the marshaler that the default
 * {@link MarshalerFactory} provides for the configured MIME type.
 * <p/>
 * Unmarshalling is not supported.
 */
public abstract class ObjectMarshaler implements Marshaler {

    public final static String JAVA_CLASS = "type";

    private String mimeType;

    /**
     * The string goes unchanged to the factory as the content type, so it may carry options such
     * as an xslt parameter that getMarshaler inspects.
     */
    public ObjectMarshaler(String mimeType) {
        this.mimeType = mimeType;
    }

    public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {

        Class<?> clazz = findAppropriateClass(object);
        MarshalerFactory factory;
        factory = MarshalerFactory.getDefault();
        Marshaler marshaler = factory.getMarshaler(mimeType, clazz);
        marshaler.marshal(object, os);
    }

    /**
     * Returns the object's own class when the factory reports the type supported for it, which
     * lets getMarshaler pick the most specific definition itself. Otherwise it returns the first
     * listed source class the object is assignable to, skipping Object. The list is a HashSet, so
     * when several source classes match, which one wins is not fixed. With no match it throws
     * UnsupportedClassException, and a null object fails at getClass.
     */
    private Class<?> findAppropriateClass(Object object) throws UnsupportedClassException {

        if (MarshalerFactory.getDefault().isMimeSupportedforClass(
                object.getClass(), mimeType)) {
            return object.getClass();
        }

        Collection<Class<?>> marshallerClasses =
                MarshalerFactory.getDefault().listSupportedClasses(mimeType);

        // check to see the mimetype is supported at all
        if (null == marshallerClasses) {
            throw new UnsupportedMimeTypeException(mimeType);
        }

        for (Class<?> clazz : marshallerClasses) {
            if (clazz.isAssignableFrom(object.getClass()) &&
                    !clazz.equals(Object.class)) {
                return clazz;
            }
        }

        throw new UnsupportedClassException(object.getClass(), "Can't find appropriate transformer for supplied object.");

    }

    public Object unmarshal(InputStream is) throws IOException,
            MarshalerException {

        throw new ParsingException("Unmarshalling is not supported by " + this.getClass());

    }


    public void marshal(Object object, Writer writer) throws IOException, MarshalerException {
        Class<?> clazz = findAppropriateClass(object);
        // Load the default Factory
        MarshalerFactory factory = MarshalerFactory.getDefault();

        Marshaler transformer = factory.getMarshaler(mimeType, clazz);

        transformer.marshal(object, writer);
    }

    public void marshal(Object object, OutputStream os, String characterSet)
            throws IOException, MarshalerException {
        Class<?> clazz = findAppropriateClass(object);

        MarshalerFactory factory;
        factory = MarshalerFactory.getDefault();
        Marshaler transformer = factory.getMarshaler(mimeType, clazz);

        transformer.marshal(object, os, characterSet);

    }

    @Override
    public Object unmarshal(InputStream is, String characterSet)
            throws IOException, MarshalerException {
        throw new ParsingException("Unmarshalling is not supported by " + this.getClass());
    }

    @Override
    public Object unmarshal(Reader characterStream) throws IOException,
            MarshalerException {
        throw new ParsingException("Unmarshalling is not supported by " + this.getClass());
    }

    @Override
    public boolean isUnmarshalingSupported() {
        return false;
    }

}
