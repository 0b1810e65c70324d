/*
 * Derives request and response type names from a base name and holds the matching classes, which
 * stay null until their setters are called.
 */
package welroren.secsignerext;

/**
 * Helper class holding metadata of a message type.
 *
 */
class MessageTypeNames {
  private String name;
  private String baseName;
  private String requestName;
  private String responseName;
  private Class<?> requestClass;
  private Class<?> responseClass;

  public MessageTypeNames(String name, String baseName) {
    this.name = name;
    this.baseName = baseName;
    String baseUpperCase;
    // allow names starting with Req
    if (baseName.toLowerCase().startsWith("req") && baseName.length() >= 4 &&
        Character.isUpperCase(baseName.charAt(3))) {
      baseUpperCase = baseName.substring(3);
    } else {
      // An empty base name throws StringIndexOutOfBoundsException here.
      baseUpperCase = Character.toUpperCase(baseName.charAt(0)) + baseName.substring(1);
    }
    this.requestName = "Req" + baseUpperCase;
    this.responseName = "Res" + baseUpperCase;
  }

  public String getName() { return name; }

  public String getBaseName() { return baseName; }

  public String getRequestName() { return requestName; }
  public String getResponseName() { return responseName; }

  public void setRequestClass(Class<?> requestClass) { this.requestClass = requestClass; }
  public Class<?> getRequestClass() { return requestClass; }

  public void setResponseClass(Class<?> responseClass) { this.responseClass = responseClass; }

  public Class<?> getResponseClass() { return responseClass; }

}
