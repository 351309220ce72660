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
 * Event handler
 */
@Schema(name = "EventHandler", description = "Event handler")
public class EventHandler {

  @JsonProperty("id")
  private String id;

  @JsonProperty("synapseInstanceId")
  private String synapseInstanceId;

  @JsonProperty("names")
  @Valid
  private List<String> names = new ArrayList<>();

  @JsonProperty("endpoint")
  private URI endpoint;

  @JsonProperty("endpointType")
  private String endpointType = "http-raw";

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
   * Defaults to 0, the oldest position in the stream, so a new handler without a start value
   * replays from the beginning; -1 means the newest position instead.
   */
  @JsonProperty("start")
  private Long start = 0L;

  @JsonProperty("enabled")
  private Boolean enabled = true;

  @JsonProperty("context")
  private String context = "default";

  @JsonProperty("clientAuthenticationId")
  private String clientAuthenticationId;

  @JsonProperty("serverAuthenticationId")
  private String serverAuthenticationId;

  @JsonProperty("lastError")
  private String lastError;

   /**
   * Unique event handler identifier
   */
   public EventHandler id(String id) {

    this.id = id;
    return this;
  }
  

  /**
   * Unique event handler identifier
   * @return id
  **/
  @NotNull 
  @Schema(name = "id", example = "18f46677-b913-46e5-a200-218be91382fc", description = "Unique event handler identifier", required = true)
  public String getId() {

    return id;
  }


  public void setId(String id) {

    this.id = id;
  }


   /**
   * Unique identifier of a synapse instance
   */
   public EventHandler synapseInstanceId(String synapseInstanceId) {

    this.synapseInstanceId = synapseInstanceId;
    return this;
  }
  

  /**
   * Unique identifier of a synapse instance
   * @return synapseInstanceId
  **/
  @Schema(name = "synapseInstanceId", example = "eu-north-2-007-codename-james-bond", description = "Unique identifier of a synapse instance", required = false)
  public String getSynapseInstanceId() {

    return synapseInstanceId;
  }


  public void setSynapseInstanceId(String synapseInstanceId) {

    this.synapseInstanceId = synapseInstanceId;
  }


   /**
   * Unique name(s) of events(s) handled by handler
   */
   public EventHandler names(List<String> names) {

    // Stores the caller's list itself, with no copy, so outside changes to it show through here.
    this.names = names;
    return this;
  }
  
  public EventHandler addNamesItem(String namesItem) {

    // Recreates the list if names was set to null, so appending still works after names(null).
    if (this.names == null) {
      this.names = new ArrayList<>();
    }
    this.names.add(namesItem);
    return this;
  }

  /**
   * Unique name(s) of events(s) handled by handler
   * @return names
  **/
  @NotNull @Size(min=0) 
  @Schema(name = "names", required = true)
  public List<String> getNames() {

    return names;
  }


  public void setNames(List<String> names) {

    this.names = names;
  }


   /**
   * Message-handling client application endpoint
   */
   public EventHandler endpoint(URI endpoint) {

    this.endpoint = endpoint;
    return this;
  }
  

  /**
   * Message-handling client application endpoint
   * @return endpoint
  **/
  @NotNull @Valid 
  @Schema(name = "endpoint", example = "https://client.application.local/v1/message", description = "Message-handling client application endpoint", required = true)
  public URI getEndpoint() {

    return endpoint;
  }


  public void setEndpoint(URI endpoint) {

    this.endpoint = endpoint;
  }


   /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw event payload
 - `http-message` endpoint type is served with single event message
 - `http-list-of-messages` endpoint type is served with batched event messages 
   */
   public EventHandler endpointType(String endpointType) {

    this.endpointType = endpointType;
    return this;
  }
  

  /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw event payload - `http-message` endpoint type is served with single event message - `http-list-of-messages` endpoint type is served with batched event messages 
   * @return endpointType
  **/
  @Schema(name = "endpointType", example = "http-raw", description = "Type of client application endpoint - `http-raw` endpoint type is served with single raw event payload - `http-message` endpoint type is served with single event message - `http-list-of-messages` endpoint type is served with batched event messages ", required = false)
  public String getEndpointType() {

    return endpointType;
  }


  public void setEndpointType(String endpointType) {

    this.endpointType = endpointType;
  }


   /**
   * Set endpointOptions
   */
   public EventHandler endpointOptions(List<EndpointOption> endpointOptions) {

    this.endpointOptions = endpointOptions;
    return this;
  }
  
  public EventHandler addEndpointOptionsItem(EndpointOption endpointOptionsItem) {

    // The list starts out null, so the first added option creates it.
    if (this.endpointOptions == null) {
      this.endpointOptions = new ArrayList<>();
    }
    this.endpointOptions.add(endpointOptionsItem);
    return this;
  }

  /**
   * Get endpointOptions
   * @return endpointOptions
  **/
  @Valid 
  @Schema(name = "endpointOptions", required = false)
  public List<EndpointOption> getEndpointOptions() {

    return endpointOptions;
  }


  public void setEndpointOptions(List<EndpointOption> endpointOptions) {

    this.endpointOptions = endpointOptions;
  }


   /**
   * Unique client application identifier
   */
   public EventHandler clientId(String clientId) {

    this.clientId = clientId;
    return this;
  }
  

  /**
   * Unique client application identifier
   * @return clientId
  **/
  @Schema(name = "clientId", example = "application-name-7c78946494-p86ts", description = "Unique client application identifier", required = false)
  public String getClientId() {

    return clientId;
  }


  public void setClientId(String clientId) {

    this.clientId = clientId;
  }


   /**
   * Client application name
   */
   public EventHandler componentName(String componentName) {

    this.componentName = componentName;
    return this;
  }
  

  /**
   * Client application name
   * @return componentName
  **/
  @Schema(name = "componentName", example = "application-name", description = "Client application name", required = false)
  public String getComponentName() {

    return componentName;
  }


  public void setComponentName(String componentName) {

    this.componentName = componentName;
  }


   /**
   * Number of events to send 
   */
   public EventHandler batchSize(Integer batchSize) {

    this.batchSize = batchSize;
    return this;
  }
  

  /**
   * Number of events to send 
   * minimum: 1
   * @return batchSize
  **/
  @Min(value=1)
  @Schema(name = "batchSize", example = "1", description = "Number of events to send ", required = false)
  public Integer getBatchSize() {

    return batchSize;
  }


  public void setBatchSize(Integer batchSize) {

    this.batchSize = batchSize;
  }


   /**
   * Position in the event stream from which the event handler receives event
 - `0` indicates the oldest (very first) position (tail of the stream)
 - `-1` indicates the latest (newest) position (head of the stream) 
   */
   public EventHandler start(Long start) {

    this.start = start;
    return this;
  }
  

  /**
   * Position in the event stream from which the event handler receives event - `0` indicates the oldest (very first) position (tail of the stream) - `-1` indicates the latest (newest) position (head of the stream) 
   * @return start
  **/
  @Schema(name = "start", example = "0", description = "Position in the event stream from which the event handler receives event - `0` indicates the oldest (very first) position (tail of the stream) - `-1` indicates the latest (newest) position (head of the stream) ", required = false)
  public Long getStart() {

    return start;
  }


  public void setStart(Long start) {

    this.start = start;
  }


   /**
   * Is this event handler enabled?
   */
   public EventHandler enabled(Boolean enabled) {

    this.enabled = enabled;
    return this;
  }
  

  /**
   * Is this event handler enabled?
   * @return enabled
  **/
  @Schema(name = "enabled", description = "Is this command handler enabled?", required = false)
  public Boolean getEnabled() {

    return enabled;
  }


  public void setEnabled(Boolean enabled) {

    this.enabled = enabled;
  }


   /**
   * Context name
   */
   public EventHandler context(String context) {

    this.context = context;
    return this;
  }
  

  /**
   * Context name
   * @return context
  **/
  @Schema(name = "context", example = "default", description = "Context name", required = false)
  public String getContext() {

    return context;
  }


  public void setContext(String context) {

    this.context = context;
  }


   /**
   * Id of the stored authentication used by synapse to call the registered handler
   */
   public EventHandler clientAuthenticationId(String clientAuthenticationId) {

    this.clientAuthenticationId = clientAuthenticationId;
    return this;
  }
  

  /**
   * Id of the stored authentication used by synapse to call the registered handler
   * @return clientAuthenticationId
  **/
  @Schema(name = "clientAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to call the registered handler", required = false)
  public String getClientAuthenticationId() {

    return clientAuthenticationId;
  }


  public void setClientAuthenticationId(String clientAuthenticationId) {

    this.clientAuthenticationId = clientAuthenticationId;
  }


   /**
   * Id of the stored authentication used by synapse to contact axon server for this registration
   */
   public EventHandler serverAuthenticationId(String serverAuthenticationId) {

    this.serverAuthenticationId = serverAuthenticationId;
    return this;
  }
  

  /**
   * Id of the stored authentication used by synapse to contact axon server for this registration
   * @return serverAuthenticationId
  **/
  @Schema(name = "serverAuthenticationId", example = "833f41e0-85a3-4a57-b066-7d8579f139c1", description = "Id of the stored authentication used by synapse to contact axon server for this registration", required = false)
  public String getServerAuthenticationId() {

    return serverAuthenticationId;
  }


  public void setServerAuthenticationId(String serverAuthenticationId) {

    this.serverAuthenticationId = serverAuthenticationId;
  }


   /**
   * The last error occuring with this handler
   */
   public EventHandler lastError(String lastError) {

    this.lastError = lastError;
    return this;
  }
  

  /**
   * The last error occuring with this handler
   * @return lastError
  **/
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
    // Matching on the exact class keeps equals symmetric across subclasses.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventHandler eventHandler = (EventHandler) o;
    // Compares every field, including id and lastError, so two handlers with the same id but
    // different state are not equal.
    return Objects.equals(this.id, eventHandler.id) &&
        Objects.equals(this.synapseInstanceId, eventHandler.synapseInstanceId) &&
        Objects.equals(this.names, eventHandler.names) &&
        Objects.equals(this.endpoint, eventHandler.endpoint) &&
        Objects.equals(this.endpointType, eventHandler.endpointType) &&
        Objects.equals(this.endpointOptions, eventHandler.endpointOptions) &&
        Objects.equals(this.clientId, eventHandler.clientId) &&
        Objects.equals(this.componentName, eventHandler.componentName) &&
        Objects.equals(this.batchSize, eventHandler.batchSize) &&
        Objects.equals(this.start, eventHandler.start) &&
        Objects.equals(this.enabled, eventHandler.enabled) &&
        Objects.equals(this.context, eventHandler.context) &&
        Objects.equals(this.clientAuthenticationId, eventHandler.clientAuthenticationId) &&
        Objects.equals(this.serverAuthenticationId, eventHandler.serverAuthenticationId) &&
        Objects.equals(this.lastError, eventHandler.lastError);
  }

  @Override
  public int hashCode() {

    // Uses the same fields as equals; changing any field after an instance is placed in a
    // hash-based set or map changes its hash.
    return Objects.hash(id, synapseInstanceId, names, endpoint, endpointType, endpointOptions, clientId, componentName, batchSize, start, enabled, context, clientAuthenticationId, serverAuthenticationId, lastError);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class EventHandler {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    synapseInstanceId: ").append(toIndentedString(synapseInstanceId)).append("\n");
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

    if (o == null) {
      return "null";
    }
    // Indents each line of a multi-line value so nested output stays under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
