/*
 * Reads the available processor count once, when the class initializes.
 */
package app.aim;

public abstract class ProcessorInfo {
   public static final int processorCount = Runtime.getRuntime().availableProcessors();
}
