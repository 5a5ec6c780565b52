package com.zoho.onprem.fw.util.keygen;

import javax.annotation.Nonnull;

/**
 * Abstract implementation for key generation, following the Template Method design pattern.
 * This class enforces a structured approach to key generation, ensuring a consistent workflow
 * across different key generation strategies.
 *
 * <p>
 * The `setKey()` method is the main entry point for key generation. It follows a predefined
 * sequence of operations to ensure consistency and maintainability. The steps include:
 *
 * <ol>
 *     <li><b>Check if Key Generation is Required ({@link #isNewKeyGenRequired()}):</b><br>
 *         Subclasses should override this method if they have conditions under which key
 *         regeneration is unnecessary.</li>
 *
 *     <li><b>Generate the Key ({@link #generateKey()}):</b><br>
 *         Implemented by subclasses, this method contains the logic to generate the key.</li>
 *
 *     <li><b>Update the Key in Storage ({@link #updateKey(Object)}):</b><br>
 *         Subclasses must implement this method to define how and where the key is stored
 *         (e.g., saving it to a database, writing to a file, or updating a configuration store).</li>
 *
 *     <li><b>Perform Post-Processing ({@link #postProcess()}):</b><br>
 *         Subclasses should override this method to handle any additional actions after
 *         the key update, such as logging, notifying dependent services, or cleaning
 *         up temporary resources.</li>
 * </ol>
 * </p>
 *
 * <p>
 * By using this structured approach, implementations can focus only on their specific
 * key generation logic while ensuring consistency across different methods.
 * </p>
 *
 * @param <K> the type of key being generated
 */
public abstract class AbstractKeyGenerator<K> implements KeyGenerator {

  /**
   * Final so subclasses cannot reorder the steps. If a step throws, the later steps are skipped,
   * so postProcess only follows a successful update.
   */
  @Override
  public final void setKey() throws Exception {
    if(isNewKeyGenRequired()) {
      K key = generateKey();
      updateKey(key);
      postProcess();
    }
  }

  /**
   * By default a new key is generated on every call.
   */
  protected boolean isNewKeyGenRequired() {
    return true;
  }

  /**
   * Must not return null, because the result goes straight to updateKey.
   */
  @Nonnull
  protected abstract K generateKey() throws Exception;

  protected abstract void updateKey(K key) throws Exception;

  /**
   * Runs only after updateKey returned normally.
   */
  protected abstract void postProcess();
}
