package welroren.secsignerext;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the public getters and setters of business and transfer objects by property name. A
 * getter is a public non-static method without parameters named getX (or isX returning boolean),
 * a setter one named setX with one parameter. The maps of a class are built once and cached.
 */
public class ChatbotPropertyNames {
  /**
   * Getter keys that name no data property; transfer objects leave them out by default when they
   * are turned into maps or business objects.
   */
  public static final String[] IGNORED_METHODS = { "class" };

  /** The default exclusions under the name the chatbot conversion uses; callers copy before adding. */
  public static final String[] PROPERTY_NAMES = IGNORED_METHODS;

  private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Map<String, Method>> SETTERS = new ConcurrentHashMap<>();

  /** The getters by property name in lower case, e.g. "orgid" for getOrgId. */
  public static Map<String, Method> getterMap(Object o) {
    Map<String, Method> lower = new LinkedHashMap<>();
    getGetterMap(o).forEach((name, m) -> lower.put(name.toLowerCase(), m));
    return lower;
  }

  /** The getters by property name as a bean names it, e.g. "orgId" for getOrgId. */
  public static Map<String, Method> getGetterMap(Object o) {
    return GETTERS.computeIfAbsent(o.getClass(), ChatbotPropertyNames::collectGetters);
  }

  /** The setters by property name in lower case, e.g. "orgid" for setOrgId. */
  public static Map<String, Method> getSetterMap(Object o) {
    return SETTERS.computeIfAbsent(o.getClass(), ChatbotPropertyNames::collectSetters);
  }

  /** The getter of the property, whatever the case of the name, or null. */
  public static Method findGetter(Object o, String propertyName) {
    return getterMap(o).get(propertyName.toLowerCase());
  }

  /** The setter of the property, whatever the case of the name, or null. */
  public static Method findSetter(Object o, String propertyName) {
    return getSetterMap(o).get(propertyName.toLowerCase());
  }

  private static Map<String, Method> collectGetters(Class<?> type) {
    Map<String, Method> getters = new LinkedHashMap<>();
    for (Method m : type.getMethods()) {
      if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) {
        continue;
      }
      String name = m.getName();
      String property = null;
      if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
        property = name.substring(3);
      } else if (name.startsWith("is") && name.length() > 2
          && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
        property = name.substring(2);
      }
      if (property != null) {
        getters.putIfAbsent(Introspector.decapitalize(property), m);
      }
    }
    return Collections.unmodifiableMap(getters);
  }

  private static Map<String, Method> collectSetters(Class<?> type) {
    Map<String, Method> setters = new LinkedHashMap<>();
    for (Method m : type.getMethods()) {
      String name = m.getName();
      if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
        setters.putIfAbsent(name.substring(3).toLowerCase(), m);
      }
    }
    return Collections.unmodifiableMap(setters);
  }
}
