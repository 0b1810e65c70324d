/*
 * Builds service objects on demand. getService first searches the registries, in the order they
 * were added, by exact class and then by assignable type. Failing that, it finds the class
 * annotated @ServiceComponent under the scan packages that implements the type, creates it with
 * its public no-argument constructor, registers it in the last registry and fills each injected
 * field recursively. A ResolutionListener checks fields against the scope and module rules set in
 * initDefaults and decides how missing services and null values are handled. Scanned class lists
 * are cached per package prefix.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Handles resolution of service dependencies using ServiceRegistry, module and scope rules,
 * and caching.
 *
 */
public class DependencyResolver implements Resolvable {

    private List<ServiceRegistry> registries = new ArrayList<>();

    private List<String> serviceScanPackages;

    private Map<ApplicationType, List<ApplicationType>> moduleDependencies;

    private EnumMap<ServiceScope, List<ServiceScope>> scopeDependencies;

    private boolean allowMultiple;

    static {
        // Sets up the cache that findServiceClasses reads through getServerCache, keyed by package
        // prefix.
        CacheManager.getInstance()
                .getOrCreateGlobalCache(DependencyResolver.class, String.class, ServiceClassList.class).initialize();
    }

    public DependencyResolver(List<String> serviceScanPackages, List<ServiceRegistry> initialRegistries, boolean allowMultipleImpls) throws RestException {
        this.allowMultiple = allowMultipleImpls;
        // New instances go into the last registry, so at least one registry must exist before a
        // service has to be created; a null entry makes addRegistry throw.
        if (initialRegistries != null) {
            for (ServiceRegistry registry : initialRegistries) {
                this.addRegistry(registry);
            }
        }
        this.serviceScanPackages = serviceScanPackages;
        this.initDefaults();
    }

    public DependencyResolver(String serviceScanPackages, List<ServiceRegistry> initialRegistries) throws RestException {
        // One scan package, and finding more than one matching implementation is an error.
        this(Arrays.asList(serviceScanPackages), initialRegistries, false);
    }

    private final void initDefaults() {

        this.scopeDependencies = new EnumMap<>(ServiceScope.class);
        // REQUEST services may also use STATELESS ones; each scope and module may always use its
        // own kind, because the checks add the owner's own value.
        this.scopeDependencies.put(ServiceScope.REQUEST, new ArrayList<ServiceScope>(Collections.singletonList(ServiceScope.STATELESS)));

        this.moduleDependencies = new EnumMap<>(ApplicationType.class);
        // SIGNATURE_PORTAL and PORTAL services may use IDSERVER ones; every other module is
        // limited to itself.
        this.moduleDependencies.put(ApplicationType.SIGNATURE_PORTAL,
                new ArrayList<>(Collections.singletonList(ApplicationType.IDSERVER)));
        this.moduleDependencies.put(ApplicationType.PORTAL, new ArrayList<>(Collections.singletonList(ApplicationType.IDSERVER)));
    }

    final @NotNull Map<ApplicationType, List<ApplicationType>> getModuleDependencies() {
        return Collections.unmodifiableMap(this.moduleDependencies);
    }

    final Map<ServiceScope, List<ServiceScope>> getScopeDependencies() {
        return Collections.unmodifiableMap(this.scopeDependencies);
    }

    private final <T> T getFromRegistry(Class<T> klass) {
        T result = null;
        // The first registry holding an entry under exactly this class wins; the result is null
        // when none does.
        for (ServiceRegistry r : registries) {
            result = r.<T>getService(klass);
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    private final <T> T getAssignableFromRegistry(@NotNull Class<T> klass) {
        T result = null;
        // Within one registry, which of several assignable instances comes back depends on HashMap
        // order.
        for (ServiceRegistry r : registries) {
            result = r.<T>getServiceAssignableTo(klass);
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    public <T> T getService(@NotNull Class<T> klass) throws RestException, SignerException {
        DependencyNode rootNode = new DependencyNode();
        // Each top-level request gets a fresh root node and the base listener, which throws when
        // an implementation is missing or a field resolves to null.
        ResolutionListener listener = new ResolutionListener(this);
        return resolveDependency(klass, listener, rootNode);
    }

    private final <T> T resolveDependency(@NotNull Class<T> klass, ResolutionListener listener, DependencyNode parent) throws RestException, SignerException {
        // Example: if a registry holds an instance under interface X, a request for X returns it
        // at once. If only an implementation Y is registered under Y, the assignable scan finds
        // it. A new instance is built only when both lookups miss.
        Object instance = this.<T>getFromRegistry(klass);
        if (instance == null) {
            instance = this.<T>getAssignableFromRegistry(klass);
        }
        if (instance == null) {
            instance = createService(klass, listener, parent);
        }
        return (T) instance;
    }

    private final <T> T createService(@NotNull Class<T> klass, ResolutionListener listener, DependencyNode parent) throws RestException,
            SignerException {
        try {
            Optional<Class<T>> optional = findImplementation(klass);
            if (!optional.isPresent()) {
                listener.reportMissingService(klass);
                return null;
            }
            Class<T> serviceClass = optional.get();
            ServiceComponent annotation = serviceClass.getAnnotation(ServiceComponent.class);
            if (annotation == null) {
                throw new RestException("Service is missing @Service annotation");
            }
            T instance = serviceClass.getConstructor().newInstance();
            // The instance is set on its node and registered before any field is injected. A field
            // that leads back to it then resolves from the registry instead of being built again,
            // so a cycle ends with only a warning.
            parent.setValue(instance);
            listener.registerInstance(klass, serviceClass, instance);
            for (Field field : InjectionScanner.getInjectedFields(serviceClass)) {
                try {
                    Class<?> fieldClass = field.getType();
                    // This checks the field's declared type; the resolved value's runtime class is
                    // checked again by validateInstance.
                    listener.validate(serviceClass, fieldClass);
                    DependencyNode node = new DependencyNode();
                    // Linking to the owner's node lets the duplicate check and the logged path
                    // cover the whole chain up to the root.
                    node.addChild(parent);
                    Object value = resolveDependency(fieldClass, listener, node);
                    if (value == null) {
                        // The base listener throws here; a listener that returns leaves the field
                        // at its default.
                        listener.reportNullInstance();
                        continue;
                    }
                    node.setValue(value);
                    if (node.isDuplicated(value)) {
                        Logger.logWarning("Warning, circular dependency detected! New [dependency] was already present in dependency chain: " + node.describePath(value));
                    }
                    Optional<?> valueImpl = findImplementation(fieldClass);
                    if (valueImpl.isPresent()) {
                        Object obj = valueImpl.get();
                        if (obj instanceof Class<?>) {
                            fieldClass = (Class<?>) obj;
                        }
                    }
                    listener.validateInstance(serviceClass, fieldClass, value);
                    field.setAccessible(true);
                    field.set(instance, value);
                } catch (RestException e) {
                    // Field errors are wrapped with the field name here and again with the class
                    // name by the outer catch, so a deep failure gives a message nested at every
                    // level.
                    throw new RestException(
                            "Cannot resolve dependency for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName() + "\"",
                            e);
                } catch (SignerException e) {
                    throw new SignerException(
                            "Failed check for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName() + "\"", e);
                }
            }
            return instance;
        } catch (RestException e) {
            throw new RestException("Cannot resolve dependency for class \"" + klass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        } catch (SignerException e) {
            throw new SignerException("Cannot resolve dependency for class \"" + klass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        } catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            // Reflection failures, such as a missing public no-argument constructor or an
            // exception thrown inside the constructor, become RestException.
            throw new RestException("Cannot instantiate type \"" + klass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        }
    }

    private final <T> Optional<Class<T>> findImplementation(Class<T> iface) throws RestException, SignerException {
        // With the base listener, an @Unresolvable type fails as missing unless a registry already
        // holds an instance for it.
        if (iface.getAnnotation(Unresolvable.class) != null) {
            return Optional.ofNullable(null);
        }
        List<Class<T>> list = findServiceClasses(iface).stream().filter(iface::isAssignableFrom)
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        // When multiple implementations are allowed, findAny picks one without a stated rule.
        if (!allowMultiple && list.size() > 1) {
            throw new SignerFailureException("Found more than one service implementation for given interface " + iface.getName() + ": " + list);
        }
        return list.stream().findAny();
    }

    public <T> List<Class<T>> findServiceClasses(Class<T> iface) {
        // Returns every scanned service class under the packages, not only those implementing
        // iface; findImplementation does the filtering. Cached lists are copied into a new list,
        // so callers cannot alter the cache.
        Cache serviceClassCache = CacheManager.getInstance().getServerCache(DependencyResolver.class);
        ServiceClassList<T> classList = new ServiceClassList<>();
        for (String packagePrefix : serviceScanPackages) {
            classList.addAll((ServiceClassList<T>) serviceClassCache.getOrCompute(packagePrefix, () -> {
                try {
                    return ServiceClassList.of(ClassScanner.findAnnotatedClasses(packagePrefix, ServiceComponent.class, true));
                } catch (RestException e) {
                    // Checked exceptions cannot leave the supplier, so scan failures surface as
                    // RuntimeException.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }));
        }
        return classList;
    }

    final ServiceRegistry getLastRegistry() {
        // Throws IndexOutOfBoundsException when no registry has been added.
        return this.registries.get(this.registries.size() - 1);
    }

    public <T> void addRegistry(ServiceRegistry serviceRegistry) throws RestException {
        if (serviceRegistry == null) {
            throw new RestException(
                    "Error while initializing the dependency resolver. Null registry was given. Was initRequestScopedDependencyRegistry called?");
        }
        this.registries.add(serviceRegistry);
    }

    private static class ServiceClassList<T> extends ArrayList<Class<T>> {

        private static final long serialVersionUID = -7816756900758309102L;


        public ServiceClassList() {
            super();
        }

        public static <T> ServiceClassList<T> of(List<Class<T>> classes) {
            ServiceClassList<T> list = new ServiceClassList<T>();
            list.addAll(classes);
            return list;
        }

    }

}
