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
 * Command handler registration
 */
@Schema(name = "CommandHandlerRegistration", description = "Command handler registration")
public class CommandHandlerRegistration {

  @JsonProperty("names")
  @Valid
  private List<String> names = new ArrayList<>();

  @JsonProperty("endpoint")
  private URI endpoint;

  /**
   * Defaults to "http-raw" when the value is not supplied; the field is a free string, so any
   * other value set here is kept unchanged.
   */
  @JsonProperty("endpointType")
  private String endpointType = "http-raw";

  @JsonProperty("endpointOptions")
  @Valid
  private List<EndpointOption> endpointOptions = null;

  @JsonProperty("clientId")
  private String clientId;

  @JsonProperty("componentName")
  private String componentName;

  /**
   * Defaults to 100 for a registration that does not supply one. The value is a relative weight,
   * so two handlers at 100 and 100 each take half the load, and 100 against 300 gives one quarter
   * and three quarters.
   */
  @JsonProperty("loadFactor")
  private Integer loadFactor = 100;

  @JsonProperty("concurrency")
  private Integer concurrency = 1;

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
   * Unique name(s) of command(s) handled by registration
   */
   public CommandHandlerRegistration names(List<String> names) {

    // Stores the caller's list itself, so later changes to that list show through here, and
    // passing null removes the names until addNamesItem is called again.
    this.names = names;
    return this;
  }
  
  public CommandHandlerRegistration addNamesItem(String namesItem) {

    // Recreates the list if names was set to null, so appending still works after names(null) or
    // setNames(null).
    if (this.names == null) {
      this.names = new ArrayList<>();
    }
    this.names.add(namesItem);
    return this;
  }

  /**
   * Unique name(s) of command(s) handled by registration
   * @return names
  **/
  @NotNull @Size(min=1) 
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
   public CommandHandlerRegistration endpoint(URI endpoint) {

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
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw command payload
 - `http-message` endpoint type is served with single command message 
   */
   public CommandHandlerRegistration endpointType(String endpointType) {

    this.endpointType = endpointType;
    return this;
  }
  

  /**
   * Type of client application endpoint - `http-raw` endpoint type is served with single raw command payload - `http-message` endpoint type is served with single command message 
   * @return endpointType
  **/
  @Schema(name = "endpointType", example = "http-raw", description = "Type of client application endpoint - `http-raw` endpoint type is served with single raw command payload - `http-message` endpoint type is served with single command message ", required = false)
  public String getEndpointType() {

    return endpointType;
  }


  public void setEndpointType(String endpointType) {

    this.endpointType = endpointType;
  }


   /**
   * Set endpointOptions
   */
   public CommandHandlerRegistration endpointOptions(List<EndpointOption> endpointOptions) {

    this.endpointOptions = endpointOptions;
    return this;
  }
  
  public CommandHandlerRegistration addEndpointOptionsItem(EndpointOption endpointOptionsItem) {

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
   public CommandHandlerRegistration clientId(String clientId) {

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
   public CommandHandlerRegistration componentName(String componentName) {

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
   * The amount of load an Axon application would carry compared to other instances.  For example, if you have a two command handlers set up, each with a load factor of 100,  they will both carry an equal amount of load 
   */
   public CommandHandlerRegistration loadFactor(Integer loadFactor) {

    this.loadFactor = loadFactor;
    return this;
  }
  

  /**
   * The amount of load an Axon application would carry compared to other instances.  For example, if you have a two command handlers set up, each with a load factor of 100,  they will both carry an equal amount of load 
   * @return loadFactor
  **/
  @Schema(name = "loadFactor", example = "100", description = "The amount of load an Axon application would carry compared to other instances.  For example, if you have a two command handlers set up, each with a load factor of 100,  they will both carry an equal amount of load ", required = false)
  public Integer getLoadFactor() {

    return loadFactor;
  }


  public void setLoadFactor(Integer loadFactor) {

    this.loadFactor = loadFactor;
  }


   /**
   * The number of concurrent commands that the command handler can handle.
   */
   public CommandHandlerRegistration concurrency(Integer concurrency) {

    this.concurrency = concurrency;
    return this;
  }
  

  /**
   * The number of concurrent commands that the command handler can handle.
   * minimum: 1
   * @return concurrency
  **/
  @Min(value=1)
  @Schema(name = "concurrency", example = "1", description = "The number of concurrent commands that the command handler can handle.", required = false)
  public Integer getConcurrency() {

    return concurrency;
  }


  public void setConcurrency(Integer concurrency) {

    this.concurrency = concurrency;
  }


   /**
   * Is this command handler enabled?
   */
   public CommandHandlerRegistration enabled(Boolean enabled) {

    this.enabled = enabled;
    return this;
  }
  

  /**
   * Is this command handler enabled?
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
   public CommandHandlerRegistration context(String context) {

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
   public CommandHandlerRegistration clientAuthenticationId(String clientAuthenticationId) {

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
   public CommandHandlerRegistration serverAuthenticationId(String serverAuthenticationId) {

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
   public CommandHandlerRegistration lastError(String lastError) {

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
    // Matching on the exact class means a subclass instance is never equal to this class, which
    // keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CommandHandlerRegistration commandHandlerRegistration = (CommandHandlerRegistration) o;
    // Every field takes part, lastError included, so two registrations that differ only in their
    // recorded error are not equal.
    return Objects.equals(this.names, commandHandlerRegistration.names) &&
        Objects.equals(this.endpoint, commandHandlerRegistration.endpoint) &&
        Objects.equals(this.endpointType, commandHandlerRegistration.endpointType) &&
        Objects.equals(this.endpointOptions, commandHandlerRegistration.endpointOptions) &&
        Objects.equals(this.clientId, commandHandlerRegistration.clientId) &&
        Objects.equals(this.componentName, commandHandlerRegistration.componentName) &&
        Objects.equals(this.loadFactor, commandHandlerRegistration.loadFactor) &&
        Objects.equals(this.concurrency, commandHandlerRegistration.concurrency) &&
        Objects.equals(this.enabled, commandHandlerRegistration.enabled) &&
        Objects.equals(this.context, commandHandlerRegistration.context) &&
        Objects.equals(this.clientAuthenticationId, commandHandlerRegistration.clientAuthenticationId) &&
        Objects.equals(this.serverAuthenticationId, commandHandlerRegistration.serverAuthenticationId) &&
        Objects.equals(this.lastError, commandHandlerRegistration.lastError);
  }

  @Override
  public int hashCode() {

    // Uses the same fields as equals so that equal objects hash alike; changing a field changes
    // the hash, so an instance should not be mutated while it sits in a hash-based collection.
    return Objects.hash(names, endpoint, endpointType, endpointOptions, clientId, componentName, loadFactor, concurrency, enabled, context, clientAuthenticationId, serverAuthenticationId, lastError);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class CommandHandlerRegistration {\n");
    
    sb.append("    names: ").append(toIndentedString(names)).append("\n");
    sb.append("    endpoint: ").append(toIndentedString(endpoint)).append("\n");
    sb.append("    endpointType: ").append(toIndentedString(endpointType)).append("\n");
    sb.append("    endpointOptions: ").append(toIndentedString(endpointOptions)).append("\n");
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    componentName: ").append(toIndentedString(componentName)).append("\n");
    sb.append("    loadFactor: ").append(toIndentedString(loadFactor)).append("\n");
    sb.append("    concurrency: ").append(toIndentedString(concurrency)).append("\n");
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
    // Indents nested multi-line values, such as list elements, so they line up under their field
    // label.
    return o.toString().replace("\n", "\n    ");
  }

}
