package com.zoho.onprem.fw.util.factory;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * <p>A utility for creating instance of a class with different
 * mechanisms as part of implementing a design pattern or to have
 * flexibility of the same as part of the code or other units</p>
 */
public class InstanceFactory {

  //Instantiate the instance with Default Constructor
  public static <T> T createWithDefaultConstructor(@Nonnull Class<T> clazz) throws Exception {
    // Only the class's own declared no-arg constructor is used. Without a setAccessible call, a
    // private one fails with IllegalAccessException.
    return clazz.getDeclaredConstructor().newInstance();
  }

  //Instantiate the instance with Default Constructor
  public static <T> T createWithDefaultConstructor(@Nonnull String className) throws Exception {
    // Unchecked cast. A class of some other type is not caught here; it fails with
    // ClassCastException where the caller assigns the result.
    Class<T> clazz = (Class<T>) Class.forName(className);
    return createWithDefaultConstructor(clazz);
  }

  //Instantiate the instance with Non Default Constructor(i.e., Construct with the matching number and type of arguments)
  public static <T> T createWithConstructorArgs(@Nonnull Class<T> clazz, @Nonnull Class<?>[] paramTypes,
      @Nonnull Object[] initArgs) throws Exception {
    // getDeclaredConstructor matches paramTypes exactly, with no widening or boxing. initArgs must
    // follow the same order.
    return clazz.getDeclaredConstructor(paramTypes).newInstance(initArgs);
  }

  //Create an instance by invoking the given no-arg method on a newly constructed factory object
  @SuppressWarnings("unchecked")
  public static <T> T createWithFactoryMethod(@Nonnull Class<?> factoryClass, @Nonnull String methodName)
      throws Exception {
    // Both lookups happen before anything is constructed, so a missing constructor or method
    // throws without creating the factory object.
    Constructor<?> constructor = factoryClass.getDeclaredConstructor();
    constructor.setAccessible(Boolean.TRUE);

    //Throw an exception if the method is not available in the factory class
    Method method = factoryClass.getDeclaredMethod(methodName);
    method.setAccessible(Boolean.TRUE);

    Object factoryObj = constructor.newInstance();
    T instance = (T) method.invoke(factoryObj);
    return instance;
  }

  //Create an instance, by bypassing the access control checks while calling a constructor
  public static <T> T createBypassingAccessControl(@Nonnull Class<T> clazz) throws Exception {
    Constructor<T> constructor = clazz.getDeclaredConstructor();
    constructor.setAccessible(Boolean.TRUE);
    return constructor.newInstance();
  }

  //Create an instance using the clone method of the prototype
  @SuppressWarnings("unchecked")
  public static <T> T createWithPrototype(@Nonnull T prototype) throws Exception {
    if(prototype instanceof Cloneable) {
      // The runtime class must declare clone itself. A clone inherited from a superclass is not
      // found and NoSuchMethodException is thrown.
      Method cloneMethod = prototype.getClass().getDeclaredMethod("clone");
      cloneMethod.setAccessible(Boolean.TRUE);
      T instance = (T) cloneMethod.invoke(prototype);
      return instance;
    } else {
      throw new CloneNotSupportedException("The object does not implement Cloneable.");
    }
  }

  //Type check the object and if the type matches, typecast and return the object.
  @SuppressWarnings("unchecked")
  public static <T> T typecastAndGet(@Nonnull Class<T> clazz, @Nonnull Object targetObj) {
    // Subtypes of clazz pass. A null targetObj throws NullPointerException here.
    if(clazz.isAssignableFrom(targetObj.getClass())) {
      T target = (T) targetObj;
      return target;
    } else {
      throw CommonErrorCodes.UNKNOWN_TYPE_ERROR
          .getRuntimeError("Unknown object. Required type: " + clazz.getName() + ", Provided type: " + targetObj
              .getClass()
              .getName());
    }
  }

  public static <T> List<T> typeCastAndGetList(Object targetObj, Class<T> clazz) {
    List<T> taskContextList = new ArrayList<>();
    // Every element is checked on its own, and the first mismatch throws. An empty list gives a
    // new empty list, never the original.
    List tasksList = typecastAndGet(List.class, targetObj);
    tasksList.forEach(entry -> taskContextList.add(typecastAndGet(clazz, entry)));
    return taskContextList;
  }

  public static <T> void runIfInstanceOf(Class<T> clazz, T instance, Consumer<T> consumer) {
    // The consumer runs only when the runtime type is clazz or a subtype. Otherwise nothing
    // happens.
    if(clazz.isAssignableFrom(instance.getClass())) {
      consumer.accept(typecastAndGet(clazz, instance));
    }
  }

  //Disable the Util instance creation
  private InstanceFactory() {
  }
}
