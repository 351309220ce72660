/*
 * Describes one query handler as a mutable bean that Jackson reads and writes through the
 * field-level property names, with OpenAPI schema metadata and Bean Validation constraints on the
 * getters. It has an id, plus the same endpoint, client, context, authentication and error
 * properties as EventHandlerRegistration, but no batch size or stream position. Each property has
 * a chaining method that assigns and returns this, a getter and a setter, and the two lists have
 * add-item methods that allocate on first use. equals, hashCode and toString all cover the same
 * twelve fields.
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
 * Query handler
 */
@Schema(name = "QueryHandler", description = "Query handler")
public class QueryHandler {

  /**
   * Has no validation annotation and no value is generated here, so it stays null until it is set
   * or deserialized.
   */
  @JsonProperty("id")
  private String id;

  @JsonProperty("names")
  @Valid
  private List<String> names = new ArrayList<>();

  @JsonProperty("endpoint")
  private URI endpoint;

  /**
   * Defaults to http-raw; any string is stored, and nothing here checks it against the two types
   * named in the getter's description.
   */
  @JsonProperty("endpointType")
  private String endpointType = "http-raw";

  /**
   * Starts as null, unlike names, so getEndpointOptions returns null until a list is supplied or
   * an item is added.
   */
  @JsonProperty("endpointOptions")
  @Valid
  private List<EndpointOption> endpointOptions = null;

  @JsonProperty("clientId")
  private String clientId;

  @JsonProperty("componentName")
  private String componentName;

  /**
   * Boxed, so a JSON null or setEnabled(null) leaves it null rather than the true default.
   */
  @JsonProperty("enabled")
  private Boolean enabled = true;

  /**
   * Defaults to "default", the same example value that the getter's schema gives.
   */
  @JsonProperty("context")
  private String context = "default";

  @JsonProperty("clientAuthenticationId")
  private String clientAuthenticationId;

  @JsonProperty("serverAuthenticationId")
  private String serverAuthenticationId;

  @JsonProperty("lastError")
  private String lastError;

  public QueryHandler id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Unique query handler identifier
   * @return id
   */
  
  @Schema(name = "id", example = "d79c7bbb-b4d6-4b31-bb04-aff8de088dac", description = "Unique query handler identifier", required = false)
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public QueryHandler names(List<String> names) {
    // Keeps a reference to the caller's list, not a copy; passing null removes the empty-list
    // default until addNamesItem creates a new list.
    this.names = names;
    return this;
  }

  public QueryHandler addNamesItem(String namesItem) {
    // Handles a list nulled by names(null) or setNames(null); for example, names(null) followed by
    // addNamesItem("q") leaves a new list holding only "q".
    if (this.names == null) {
      this.names = new ArrayList<>();
    }
    this.names.add(namesItem);
    return this;
  }

  @NotNull @Size(min=1)
  @Schema(name = "names", required = true)
  public List<String> getNames() {
    return names;
  }

  public void setNames(List<String> names) {
    this.names = names;
  }

  public QueryHandler endpoint(URI endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  /**
   * Message-handling client application endpoint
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

  public QueryHandler endpointType(String endpointType) {
    this.endpointType = endpointType;
    return this;
  }

  /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw query payload - `http-message` endpoint type is served with single query message 
   * @return endpointType
   */
  
  @Schema(name = "endpointType", example = "http-raw", description = "Type of client application endpoint - `http-raw` endpoint type is served with single raw query payload - `http-message` endpoint type is served with single query message ", required = false)
  public String getEndpointType() {
    return endpointType;
  }

  public void setEndpointType(String endpointType) {
    this.endpointType = endpointType;
  }

  public QueryHandler endpointOptions(List<EndpointOption> endpointOptions) {
    this.endpointOptions = endpointOptions;
    return this;
  }

  public QueryHandler addEndpointOptionsItem(EndpointOption endpointOptionsItem) {
    // The first call allocates the list because the field starts null; each later call only
    // appends.
    if (this.endpointOptions == null) {
      this.endpointOptions = new ArrayList<>();
    }
    this.endpointOptions.add(endpointOptionsItem);
    return this;
  }

  @Valid 
  @Schema(name = "endpointOptions", required = false)
  public List<EndpointOption> getEndpointOptions() {
    return endpointOptions;
  }

  public void setEndpointOptions(List<EndpointOption> endpointOptions) {
    this.endpointOptions = endpointOptions;
  }

  public QueryHandler clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  /**
   * Unique client application identifier
   * @return clientId
   */
  
  @Schema(name = "clientId", example = "application-name-7c78946494-p86ts", description = "Unique client application identifier", required = false)
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public QueryHandler componentName(String componentName) {
    this.componentName = componentName;
    return this;
  }

  /**
   * Client application name
   * @return componentName
   */
  
  @Schema(name = "componentName", example = "application-name", description = "Client application name", required = false)
  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public QueryHandler enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Is this command handler enabled?
   * @return enabled
   */
  
  @Schema(name = "enabled", description = "Is this command handler enabled?", required = false)
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public QueryHandler context(String context) {
    this.context = context;
    return this;
  }

  /**
   * Context name
   * @return context
   */
  
  @Schema(name = "context", example = "default", description = "Context name", required = false)
  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public QueryHandler clientAuthenticationId(String clientAuthenticationId) {
    this.clientAuthenticationId = clientAuthenticationId;
    return this;
  }

  /**
   * Id of the stored authentication used by synapse to call the registered handler
   * @return clientAuthenticationId
   */
  
  @Schema(name = "clientAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to call the registered handler", required = false)
  public String getClientAuthenticationId() {
    return clientAuthenticationId;
  }

  public void setClientAuthenticationId(String clientAuthenticationId) {
    this.clientAuthenticationId = clientAuthenticationId;
  }

  public QueryHandler serverAuthenticationId(String serverAuthenticationId) {
    this.serverAuthenticationId = serverAuthenticationId;
    return this;
  }

  /**
   * Id of the stored authentication used by synapse to contact axon server for this registration
   * @return serverAuthenticationId
   */
  
  @Schema(name = "serverAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to contact axon server for this registration", required = false)
  public String getServerAuthenticationId() {
    return serverAuthenticationId;
  }

  public void setServerAuthenticationId(String serverAuthenticationId) {
    this.serverAuthenticationId = serverAuthenticationId;
  }

  public QueryHandler lastError(String lastError) {
    this.lastError = lastError;
    return this;
  }

  /**
   * The last error occuring with this handler
   * @return lastError
   */
  
  @Schema(name = "lastError", example = "Something went wrong", description = "The last error occuring with this handler", required = false)
  public String getLastError() {
    return lastError;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass instead of instanceof, so subclass instances never compare equal to plain
    // QueryHandler instances.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryHandler queryHandler = (QueryHandler) o;
    // Compares every field, id and lastError included, so the same handler with a different
    // recorded error is unequal; two null lists match, but a null list and an empty one do not.
    return Objects.equals(this.id, queryHandler.id) &&
        Objects.equals(this.names, queryHandler.names) &&
        Objects.equals(this.endpoint, queryHandler.endpoint) &&
        Objects.equals(this.endpointType, queryHandler.endpointType) &&
        Objects.equals(this.endpointOptions, queryHandler.endpointOptions) &&
        Objects.equals(this.clientId, queryHandler.clientId) &&
        Objects.equals(this.componentName, queryHandler.componentName) &&
        Objects.equals(this.enabled, queryHandler.enabled) &&
        Objects.equals(this.context, queryHandler.context) &&
        Objects.equals(this.clientAuthenticationId, queryHandler.clientAuthenticationId) &&
        Objects.equals(this.serverAuthenticationId, queryHandler.serverAuthenticationId) &&
        Objects.equals(this.lastError, queryHandler.lastError);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal handlers share a hash code; a new
    // field has to go into both methods.
    return Objects.hash(id, names, endpoint, endpointType, endpointOptions, clientId, componentName, enabled, context, clientAuthenticationId, serverAuthenticationId, lastError);
  }

  @Override
  public String toString() {
    // Produces one labelled line per field inside a "class QueryHandler { }" block, with nested
    // values indented through toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryHandler {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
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
    // Returns the word null instead of calling toString on a missing value.
    if (o == null) {
      return "null";
    }
    // Indents every continuation line by four spaces; a value printing as "x\ny" comes out as "x\n
    // y" beneath its label.
    return o.toString().replace("\n", "\n    ");
  }

}
