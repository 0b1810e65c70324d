/*
 * Receives callbacks from DependencyResolver.createService. It registers each new instance under
 * its requested type in the resolver's last registry and checks each field against the resolver's
 * scope and module rules, both before and after resolution. By default it turns a missing
 * implementation or a null value into a RestException, and subclasses override these hooks to
 * record or tolerate such events.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Reacts to dependency resolution events and checks scope and module rules between services.
 * Subclasses may hook into registration or failure handling.
 *
 */
public class ResolutionListener {

    private DependencyResolver resolver;

    public ResolutionListener(DependencyResolver dependencyResolver) {
        this.resolver = dependencyResolver;
    }

    public <T> void registerInstance(Class<T> interfaceType, Class<T> implementationType, T instance) {
        resolver.getLastRegistry().register(interfaceType, instance);
    }

    public void validate(Class<?> serviceClass, Class<?> fieldClass) throws SignerException {
        checkScopeAndModule(serviceClass, fieldClass);
    }

    public void checkScopeAndModule(Class<?> ownerClass, Class<?> fieldClass) throws SignerException {
        // The owner must carry @ServiceComponent, since its scope, type and async values are read
        // without a null check.
        ServiceComponent ownerAnnotation = ownerClass.getAnnotation(ServiceComponent.class);
        ServiceComponent fieldAnnotation = fieldClass.getAnnotation(ServiceComponent.class);

        ServiceScope ownerScope = ownerAnnotation.scope();
        ApplicationType ownerModule = ownerAnnotation.type();
        boolean ownerSessionless = ownerAnnotation.async();

        // Annotated field types face both rules. Example: a REQUEST owner may take REQUEST or
        // STATELESS fields, while a STATELESS owner taking a REQUEST field fails with an illegal
        // scope dependency.
        if (fieldAnnotation != null) {
            ServiceScope fieldScope = fieldAnnotation.scope();
            ApplicationType fieldModule = fieldAnnotation.type();
            checkModuleDependency(ownerModule, fieldModule);
            checkScopeDependency(ownerScope, fieldScope);
        } else {
            // Unannotated Connection, SessionContext and DaoConfig types count as REQUEST scoped,
            // so only REQUEST owners may hold them, and an async owner may not hold a
            // SessionContext. Any other unannotated type passes unchecked.
            if (Connection.class.isAssignableFrom(fieldClass) || SessionContext.class.isAssignableFrom(fieldClass) || DaoConfig.class.isAssignableFrom(fieldClass)) {
                checkScopeDependency(ownerScope, ServiceScope.REQUEST);
                checkSessionDependency(fieldClass, ownerSessionless);
            }
        }
    }

    private final void checkScopeDependency(ServiceScope ownerScope, ServiceScope dependencyScope) throws SignerException {
        // Copied so that adding the owner's own scope leaves the resolver's list unchanged.
        List<ServiceScope> allowedScopes = new ArrayList<>(resolver.getScopeDependencies().getOrDefault(ownerScope, new ArrayList<>()));
        allowedScopes.add(ownerScope);
        if (!allowedScopes.contains(dependencyScope)) {
            throw new SignerException("Illegal scope dependency: \"" + ownerScope + "\" depends on \"" + dependencyScope + "\"");
        }
    }

    private final void checkModuleDependency(ApplicationType ownerModule, ApplicationType fieldModule) throws SignerException {
        List<ApplicationType> allowedTypes = new ArrayList<>(resolver.getModuleDependencies().getOrDefault(ownerModule, new ArrayList<>()));
        allowedTypes.add(ownerModule);
        if (!allowedTypes.contains(fieldModule)) {
            throw new SignerException("Illegal module dependency: \"" + ownerModule + "\" depends on \"" + fieldModule + "\"");
        }
    }

    private final void checkSessionDependency(Class<?> fieldClass, boolean sessionless) throws SignerException {
        if (sessionless && SessionContext.class.isAssignableFrom(fieldClass)) {
            throw new SignerException("Illegal dependency on SessionServiceSupplier in sessionless service");
        }
    }

    void reportMissingService(Class<?> klass) throws RestException {
        // The listed classes are every scanned service class, not only those matching klass.
        List<? extends Class<?>> classes = resolver.findServiceClasses(klass);
        StringBuilder msg = new StringBuilder().append("Missing service class for interface '").append(klass.getSimpleName())
                .append("' found in following service classes in classpath:\n");
        for (Class<?> item : classes) {
            msg.append(item.getName()).append(System.lineSeparator());
        }
        Logger.logError(msg.toString());
        throw new RestException("No service class was found in classpath for class \"" + klass.getSimpleName() + "\"");
    }

    void reportNullInstance() throws RestException {
        throw new RestException("Request to resolve dependency returned null instance");
    }

    public void validateInstance(Class<?> ownerClass, Class<?> implClass, Object instance) throws SignerException {
        // Checks the instance's runtime class; implClass is not consulted.
        checkScopeAndModule(ownerClass, instance.getClass());
    }

}
