/*
 * Holds the request body for registering query handlers: one or more query names served at a
 * client endpoint, plus the endpoint type and options, owning client, context, authentication ids,
 * an enabled flag and the last recorded error. Jackson maps each field by its JsonProperty key.
 * Bean validation checks the annotated getters, so names must be non-null with at least one entry
 * and endpoint must be non-null. Each property has a fluent method that returns this for chaining
 * and a plain setter; both store the given reference as is. equals, hashCode and toString cover
 * all eleven fields.
 */
package io.obrelia.synapse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Query handler registration
 */
@Schema(name = "QueryHandlerRegistration", description = "Query handler registration")
public class QueryHandlerRegistration {

  @JsonProperty("names")
  @Valid
  private List<String> names = new ArrayList<>();

  @JsonProperty("endpoint")
  private URI endpoint;

  /**
   * Defaults to http-raw when the JSON omits the key; no constraint in this class restricts the
   * value to the two types named in the getter's description.
   */
  @JsonProperty("endpointType")
  private String endpointType = "http-raw";

  /**
   * Unlike names, this starts as null, so a registration without options carries a null list
   * rather than an empty one; equals treats a null list and an empty list as different.
   */
  @JsonProperty("endpointOptions")
  @Valid
  private List<EndpointOption> endpointOptions = null;

  @JsonProperty("clientId")
  private String clientId;

  @JsonProperty("componentName")
  private String componentName;

  /**
   * Boxed and defaulting to true, so an omitted key leaves the handler enabled, while an explicit
   * JSON null stores null.
   */
  @JsonProperty("enabled")
  private Boolean enabled = true;

  /**
   * Defaults to the context named default when the key is absent.
   */
  @JsonProperty("context")
  private String context = "default";

  @JsonProperty("clientAuthenticationId")
  private String clientAuthenticationId;

  @JsonProperty("serverAuthenticationId")
  private String serverAuthenticationId;

  /**
   * Included in equals and hashCode like every other field, so two registrations that differ only
   * by their last error compare unequal.
   */
  @JsonProperty("lastError")
  private String lastError;

  /**
   * Replaces the list reference rather than copying entries, so later changes to the caller's list
   * show up here; passing null is allowed and addNamesItem recovers from it.
   */
  public QueryHandlerRegistration names(List<String> names) {
    this.names = names;
    return this;
  }

  /**
   * Recreates the list if names was set to null, then appends; duplicates are not filtered, so
   * adding the same name twice keeps two entries.
   */
  public QueryHandlerRegistration addNamesItem(String namesItem) {
    if (this.names == null) {
      this.names = new ArrayList<>();
    }
    this.names.add(namesItem);
    return this;
  }

  /**
   * Get names
   *
   * @return names
   */
  @NotNull
  @Size(min = 1)
  @Schema(name = "names", required = true)
  public List<String> getNames() {
    return names;
  }

  public void setNames(List<String> names) {
    this.names = names;
  }

  public QueryHandlerRegistration endpoint(URI endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  /**
   * Message-handling client application endpoint
   *
   * @return endpoint
   */
  @NotNull @Valid
  @Schema(name = "endpoint", example = "https://client.application.local/v1/message", description = "Message-handling client application endpoint", required = true)
  public URI getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(URI endpoint) {
    this.endpoint = endpoint;
  }

  public QueryHandlerRegistration endpointType(String endpointType) {
    this.endpointType = endpointType;
    return this;
  }

  /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw query payload - `http-message` endpoint type is served with single query message 
   *
   * @return endpointType
   */
  @Schema(name = "endpointType", example = "http-raw", description = "Type of client application endpoint - `http-raw` endpoint type is served with single raw query payload - `http-message` endpoint type is served with single query message ", required = false)
  public String getEndpointType() {
    return endpointType;
  }

  public void setEndpointType(String endpointType) {
    this.endpointType = endpointType;
  }

  /**
   * Stores the reference directly; passing null drops all options and returns the field to its
   * initial state.
   */
  public QueryHandlerRegistration endpointOptions(List<EndpointOption> endpointOptions) {
    this.endpointOptions = endpointOptions;
    return this;
  }

  /**
   * Creates the list on first use because the field starts as null, so the first call yields a
   * one-element list.
   */
  public QueryHandlerRegistration addEndpointOptionsItem(EndpointOption endpointOptionsItem) {
    if (this.endpointOptions == null) {
      this.endpointOptions = new ArrayList<>();
    }
    this.endpointOptions.add(endpointOptionsItem);
    return this;
  }

  /**
   * Get endpointOptions
   *
   * @return endpointOptions
   */
  @Valid
  @Schema(name = "endpointOptions", required = false)
  public List<EndpointOption> getEndpointOptions() {
    return endpointOptions;
  }

  public void setEndpointOptions(List<EndpointOption> endpointOptions) {
    this.endpointOptions = endpointOptions;
  }

  public QueryHandlerRegistration clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  /**
   * Unique client application identifier
   *
   * @return clientId
   */
  @Schema(name = "clientId", example = "application-name-7c78946494-p86ts", description = "Unique client application identifier", required = false)
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public QueryHandlerRegistration componentName(String componentName) {
    this.componentName = componentName;
    return this;
  }

  /**
   * Client application name
   *
   * @return componentName
   */
  @Schema(name = "componentName", example = "application-name", description = "Client application name", required = false)
  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  /**
   * Accepts null, which replaces the true default.
   */
  public QueryHandlerRegistration enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Is this query handler enabled?
   *
   * @return enabled
   */
  @Schema(name = "enabled", description = "Is this command handler enabled?", required = false)
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public QueryHandlerRegistration context(String context) {
    this.context = context;
    return this;
  }

  /**
   * Context name
   *
   * @return context
   */
  @Schema(name = "context", example = "default", description = "Context name", required = false)
  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public QueryHandlerRegistration clientAuthenticationId(String clientAuthenticationId) {
    this.clientAuthenticationId = clientAuthenticationId;
    return this;
  }

  /**
   * Id of the stored authentication used by synapse to call the registered handler
   *
   * @return clientAuthenticationId
   */
  @Schema(name = "clientAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to call the registered handler", required = false)
  public String getClientAuthenticationId() {
    return clientAuthenticationId;
  }

  public void setClientAuthenticationId(String clientAuthenticationId) {
    this.clientAuthenticationId = clientAuthenticationId;
  }

  public QueryHandlerRegistration serverAuthenticationId(String serverAuthenticationId) {
    this.serverAuthenticationId = serverAuthenticationId;
    return this;
  }

  /**
   * Id of the stored authentication used by synapse to contact axon server for this registration
   *
   * @return serverAuthenticationId
   */
  @Schema(name = "serverAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to contact axon server for this registration", required = false)
  public String getServerAuthenticationId() {
    return serverAuthenticationId;
  }

  public void setServerAuthenticationId(String serverAuthenticationId) {
    this.serverAuthenticationId = serverAuthenticationId;
  }

  public QueryHandlerRegistration lastError(String lastError) {
    this.lastError = lastError;
    return this;
  }

  /**
   * The last error occuring with this handler
   *
   * @return lastError
   */
  @Schema(name = "lastError", example = "Something went wrong", description = "The last error occuring with this handler", required = false)
  public String getLastError() {
    return lastError;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
  }

  /**
   * Requires the exact same runtime class, so a subclass instance never equals a plain
   * registration even with matching fields; each field is compared with Objects.equals, which
   * treats two nulls as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryHandlerRegistration queryHandlerRegistration = (QueryHandlerRegistration) o;
    return Objects.equals(this.names, queryHandlerRegistration.names) &&
        Objects.equals(this.endpoint, queryHandlerRegistration.endpoint) &&
        Objects.equals(this.endpointType, queryHandlerRegistration.endpointType) &&
        Objects.equals(this.endpointOptions, queryHandlerRegistration.endpointOptions) &&
        Objects.equals(this.clientId, queryHandlerRegistration.clientId) &&
        Objects.equals(this.componentName, queryHandlerRegistration.componentName) &&
        Objects.equals(this.enabled, queryHandlerRegistration.enabled) &&
        Objects.equals(this.context, queryHandlerRegistration.context) &&
        Objects.equals(this.clientAuthenticationId, queryHandlerRegistration.clientAuthenticationId) &&
        Objects.equals(this.serverAuthenticationId, queryHandlerRegistration.serverAuthenticationId) &&
        Objects.equals(this.lastError, queryHandlerRegistration.lastError);
  }

  /**
   * Hashes the same eleven fields that equals compares, so equal objects get equal hashes; because
   * every field is mutable, changing one after storing the object in a hash-based collection makes
   * it unfindable there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(names, endpoint, endpointType, endpointOptions, clientId, componentName, enabled, context, clientAuthenticationId, serverAuthenticationId, lastError);
  }

  /**
   * Renders one field per line, passing each value through toIndentedString so a nested multi-line
   * toString stays indented under its field name.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryHandlerRegistration {\n");
    sb.append("    names: ").append(toIndentedString(names)).append("\n");
    sb.append("    endpoint: ").append(toIndentedString(endpoint)).append("\n");
    sb.append("    endpointType: ").append(toIndentedString(endpointType)).append("\n");
    sb.append("    endpointOptions: ").append(toIndentedString(endpointOptions)).append("\n");
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    componentName: ").append(toIndentedString(componentName)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    context: ").append(toIndentedString(context)).append("\n");
    sb.append("    clientAuthenticationId: ").append(toIndentedString(clientAuthenticationId)).append("\n");
    sb.append("    serverAuthenticationId: ").append(toIndentedString(serverAuthenticationId)).append("\n");
    sb.append("    lastError: ").append(toIndentedString(lastError)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces; for example, a value printing as a,
    // newline, b becomes a, newline, four spaces, b.
    return o.toString().replace("\n", "\n    ");
  }

}
