/*
 * Holds one event handler registration as a mutable bean. Jackson maps it to and from JSON through
 * the field-level property names, and the getters carry OpenAPI schema metadata and Bean
 * Validation constraints. Each property has a chaining method that assigns the value and returns
 * this, plus a plain getter and setter. The two list properties also have add-item methods that
 * create the list on first use. Several fields start with defaults, so a new or partly
 * deserialized instance already carries them, and equals, hashCode and toString all cover the same
 * thirteen fields.
 */
package io.obrelia.synapse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Event handler registration
 */
@Schema(name = "EventHandlerRegistration", description = "Event handler registration")
public class EventHandlerRegistration {

  /**
   * Starts as an empty list rather than null, so addNamesItem can append at once; the setters can
   * still replace it with null.
   */
  @JsonProperty("names")
  @Valid
  private List<String> names = new ArrayList<>();

  @JsonProperty("endpoint")
  private URI endpoint;

  /**
   * Defaults to http-raw; the value is a free string, and nothing here checks it against the types
   * listed in the getter's description.
   */
  @JsonProperty("endpointType")
  private String endpointType = "http-raw";

  /**
   * Unlike names, this starts as null, so getEndpointOptions returns null until a list is set or
   * an item is added, and JSON without this property leaves it null.
   */
  @JsonProperty("endpointOptions")
  @Valid
  private List<EndpointOption> endpointOptions = null;

  @JsonProperty("clientId")
  private String clientId;

  @JsonProperty("componentName")
  private String componentName;

  @JsonProperty("batchSize")
  private Integer batchSize = 1;

  /**
   * Defaults to 0, which the getter's description gives as the oldest position in the stream.
   */
  @JsonProperty("start")
  private Long start = 0L;

  /**
   * Boxed, so setEnabled(null) or an explicit JSON null replaces the true default with null.
   */
  @JsonProperty("enabled")
  private Boolean enabled = true;

  @JsonProperty("context")
  private String context = "default";

  @JsonProperty("clientAuthenticationId")
  private String clientAuthenticationId;

  @JsonProperty("serverAuthenticationId")
  private String serverAuthenticationId;

  /**
   * Compared in equals and hashed like every other field, so two registrations that differ only in
   * their recorded error are unequal.
   */
  @JsonProperty("lastError")
  private String lastError;

  public EventHandlerRegistration names(List<String> names) {
    // Stores the caller's list itself, not a copy, so later changes to that list show through this
    // object; passing null drops the empty-list default until addNamesItem recreates it.
    this.names = names;
    return this;
  }

  public EventHandlerRegistration addNamesItem(String namesItem) {
    // Recovers from a null list left by names(null) or setNames(null); for example, after
    // names(null), addNamesItem("a") leaves a fresh list holding just "a".
    if (this.names == null) {
      this.names = new ArrayList<>();
    }
    this.names.add(namesItem);
    return this;
  }

  @NotNull @Size(min=0)
  @Schema(name = "names", required = true)
  public List<String> getNames() {
    return names;
  }

  public void setNames(List<String> names) {
    this.names = names;
  }

  public EventHandlerRegistration endpoint(URI endpoint) {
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

  public EventHandlerRegistration endpointType(String endpointType) {
    this.endpointType = endpointType;
    return this;
  }

  /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw event payload - `http-message` endpoint type is served with single event message - `http-list-of-messages` endpoint type is served with batched event messages 
   * @return endpointType
   */
  
  @Schema(name = "endpointType", example = "http-raw", description = "Type of client application endpoint - `http-raw` endpoint type is served with single raw event payload - `http-message` endpoint type is served with single event message - `http-list-of-messages` endpoint type is served with batched event messages ", required = false)
  public String getEndpointType() {
    return endpointType;
  }

  public void setEndpointType(String endpointType) {
    this.endpointType = endpointType;
  }

  public EventHandlerRegistration endpointOptions(List<EndpointOption> endpointOptions) {
    this.endpointOptions = endpointOptions;
    return this;
  }

  public EventHandlerRegistration addEndpointOptionsItem(EndpointOption endpointOptionsItem) {
    // The field starts null, so the first call allocates the list and later calls only append to
    // it.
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

  public EventHandlerRegistration clientId(String clientId) {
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

  public EventHandlerRegistration componentName(String componentName) {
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

  public EventHandlerRegistration batchSize(Integer batchSize) {
    // No range check here: 0 or a negative value is stored as given and is rejected only when a
    // validator checks the @Min(1) on getBatchSize.
    this.batchSize = batchSize;
    return this;
  }

  /**
   * Number of events to send 
   * minimum: 1
   * @return batchSize
   */
  @Min(1)
  @Schema(name = "batchSize", example = "1", description = "Number of events to send ", required = false)
  public Integer getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(Integer batchSize) {
    this.batchSize = batchSize;
  }

  public EventHandlerRegistration start(Long start) {
    // Accepts any Long, including values below -1; only the getter's description gives a meaning
    // to 0 and -1.
    this.start = start;
    return this;
  }

  /**
   * Position in the event stream from which the event handler receives event - `0` indicates the oldest (very first) position (tail of the stream) - `-1` indicates the latest (newest) position (head of the stream) 
   * @return start
   */
  
  @Schema(name = "start", example = "0", description = "Position in the event stream from which the event handler receives event - `0` indicates the oldest (very first) position (tail of the stream) - `-1` indicates the latest (newest) position (head of the stream) ", required = false)
  public Long getStart() {
    return start;
  }

  public void setStart(Long start) {
    this.start = start;
  }

  public EventHandlerRegistration enabled(Boolean enabled) {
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

  public EventHandlerRegistration context(String context) {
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

  public EventHandlerRegistration clientAuthenticationId(String clientAuthenticationId) {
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

  public EventHandlerRegistration serverAuthenticationId(String serverAuthenticationId) {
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

  public EventHandlerRegistration lastError(String lastError) {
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
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventHandlerRegistration eventHandlerRegistration = (EventHandlerRegistration) o;
    // Objects.equals counts two nulls as equal, so two null lists match, but a null list never
    // matches an empty one.
    return Objects.equals(this.names, eventHandlerRegistration.names) &&
        Objects.equals(this.endpoint, eventHandlerRegistration.endpoint) &&
        Objects.equals(this.endpointType, eventHandlerRegistration.endpointType) &&
        Objects.equals(this.endpointOptions, eventHandlerRegistration.endpointOptions) &&
        Objects.equals(this.clientId, eventHandlerRegistration.clientId) &&
        Objects.equals(this.componentName, eventHandlerRegistration.componentName) &&
        Objects.equals(this.batchSize, eventHandlerRegistration.batchSize) &&
        Objects.equals(this.start, eventHandlerRegistration.start) &&
        Objects.equals(this.enabled, eventHandlerRegistration.enabled) &&
        Objects.equals(this.context, eventHandlerRegistration.context) &&
        Objects.equals(this.clientAuthenticationId, eventHandlerRegistration.clientAuthenticationId) &&
        Objects.equals(this.serverAuthenticationId, eventHandlerRegistration.serverAuthenticationId) &&
        Objects.equals(this.lastError, eventHandlerRegistration.lastError);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, which keeps equal objects at equal hash codes;
    // a new field has to be added to both together.
    return Objects.hash(names, endpoint, endpointType, endpointOptions, clientId, componentName, batchSize, start, enabled, context, clientAuthenticationId, serverAuthenticationId, lastError);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one labelled line per field; each value goes through
    // toIndentedString so that its own line breaks stay indented under the field.
    StringBuilder sb = new StringBuilder();
    sb.append("class EventHandlerRegistration {\n");
    sb.append("    names: ").append(toIndentedString(names)).append("\n");
    sb.append("    endpoint: ").append(toIndentedString(endpoint)).append("\n");
    sb.append("    endpointType: ").append(toIndentedString(endpointType)).append("\n");
    sb.append("    endpointOptions: ").append(toIndentedString(endpointOptions)).append("\n");
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    componentName: ").append(toIndentedString(componentName)).append("\n");
    sb.append("    batchSize: ").append(toIndentedString(batchSize)).append("\n");
    sb.append("    start: ").append(toIndentedString(start)).append("\n");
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
    // Prints the word null for an absent value instead of calling toString on it.
    if (o == null) {
      return "null";
    }
    // Inserts four spaces after every newline; for example, a value printing as "a\nb" becomes
    // "a\n    b", and its first line follows the field label directly.
    return o.toString().replace("\n", "\n    ");
  }

}
