package app.registry;

/**
 * An element of ComponentRegistry.
 */
public class Component {
}
