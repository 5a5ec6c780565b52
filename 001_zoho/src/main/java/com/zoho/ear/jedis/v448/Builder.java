package com.zoho.ear.jedis.v448;

/**
 * Subclasses turn an untyped data object into a T, with one builder for each result type.
 */
public abstract class Builder<T> {
  /**
   * Build the object from the given data.
   * @param data The data to build the object from.
   * @return The built object.
   */
  public abstract T build(Object data);
}
