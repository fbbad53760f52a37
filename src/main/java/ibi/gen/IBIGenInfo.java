package ibi.gen;

/**
 * Base of the beans of the product's generation; the generation itself is in {@link IBIThisGen}.
 */
public class IBIGenInfo {
}
