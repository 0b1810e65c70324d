/*
 * Listener variant that, after the base checks pass, adds to the given set each interface and
 * implementation it registers and each class passed to validateInstance. It ignores missing
 * implementations and null results instead of throwing, so createService returns null for an
 * unknown service and leaves such fields unset.
 */
package welroren.secsignerext;

import java.util.Set;

/**
 *
 * Listener that records every registered and injected type and ignores missing or null dependencies.
 *
 */
class DependencyResolver$1 extends ResolutionListener {

    Set registeredTypes;

    DependencyResolver$1(DependencyResolver resolver, Set registeredTypes) {
        super(resolver);
        this.registeredTypes = registeredTypes;
    }

    @Override
    public <T> void registerInstance(Class<T> klass, Class<T> impl, T instance) {
        super.registerInstance(klass, impl, instance);
        this.registeredTypes.add(klass);
        this.registeredTypes.add(impl);
    }

    @Override
    public void validateInstance(Class<?> ownerClass, Class<?> fieldClass, Object value) throws SignerException {
        super.validateInstance(ownerClass, fieldClass, value);
        this.registeredTypes.add(fieldClass);
    }

    @Override
    public void reportMissingService(Class<?> klass) {
    }

    @Override
    public void reportNullInstance() {
    }

}
