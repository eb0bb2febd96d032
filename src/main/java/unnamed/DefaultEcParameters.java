/*
 * Empty final subclass that inherits everything from FeatureFlags and adds no members.
 */
package unnamed;

public final class DefaultEcParameters
        extends FeatureFlags
{
}
