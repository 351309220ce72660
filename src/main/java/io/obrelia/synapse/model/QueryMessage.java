/*
 * Carries a query sent through the API: its name, how many handlers should answer and with what
 * cardinality, optional response-type details, a message id, string metadata, and a payload with
 * its type and revision. Jackson maps each field by its JsonProperty key. Bean validation checks
 * the annotated getters, requiring a non-null name and, when numberOfResponses is set, a count of
 * at least one. When read from JSON, the payload becomes a tree node whatever its shape. Fluent
 * methods return this for chaining, and equals, hashCode and toString cover all ten fields.
 */
package io.obrelia.synapse.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Query message
 */
@Schema(name = "QueryMessage", description = "Query message")
public class QueryMessage {

  @JsonProperty("name")
  private String name;

  @JsonProperty("numberOfResponses")
  private Integer numberOfResponses = 1;

  /**
   * Defaults to SINGLE when the JSON omits the key; no check in this class ties it to
   * numberOfResponses, so a count above 1 with SINGLE is accepted as is.
   */
  @JsonProperty("responseCardinality")
  private QueryResponseCardinality responseCardinality = QueryResponseCardinality.SINGLE;

  /**
   * Left null unless set; the getter's description ties it, and the encoding below, to handlers
   * built with Axon Framework.
   */
  @JsonProperty("responseType")
  private String responseType;

  @JsonProperty("responseTypeEncoding")
  private String responseTypeEncoding;

  @JsonProperty("id")
  private String id;

  /**
   * Null until putMetaDataItem or a setter supplies a map, so readers must handle a missing map as
   * well as an empty one.
   */
  @JsonProperty("metaData")
  @Valid
  private Map<String, String> metaData = null;

  /**
   * Declared as Object so it can hold any JSON value; the deserializer annotation on setPayload
   * decides the runtime type when reading JSON.
   */
  @JsonProperty("payload")
  private Object payload = null;

  @JsonProperty("payloadType")
  private String payloadType;

  @JsonProperty("payloadRevision")
  private String payloadRevision;

  public QueryMessage name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Query name. To integrate with Axon Framework based application use fully-qualified class name
   *
   * @return name
   */
  @NotNull
  @Schema(name = "name", example = "local.application.client.Query", description = "Query name. To integrate with Axon Framework based application use fully-qualified class name", required = true)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public QueryMessage numberOfResponses(Integer numberOfResponses) {
    this.numberOfResponses = numberOfResponses;
    return this;
  }

  /**
   * The number of query handlers that should answer the query. For direct query set to `1`
   * minimum: 1
   *
   * @return numberOfResponses
   */
  @Min(1)
  @Schema(name = "numberOfResponses", example = "1", description = "The number of query handlers that should answer the query. For direct query set to `1`", required = false)
  public Integer getNumberOfResponses() {
    return numberOfResponses;
  }

  public void setNumberOfResponses(Integer numberOfResponses) {
    this.numberOfResponses = numberOfResponses;
  }

  public QueryMessage responseCardinality(QueryResponseCardinality responseCardinality) {
    this.responseCardinality = responseCardinality;
    return this;
  }

  /**
   * Get responseCardinality
   *
   * @return responseCardinality
   */
  @Valid
  @Schema(name = "responseCardinality", required = false)
  public QueryResponseCardinality getResponseCardinality() {
    return responseCardinality;
  }

  public void setResponseCardinality(QueryResponseCardinality responseCardinality) {
    this.responseCardinality = responseCardinality;
  }

  public QueryMessage responseType(String responseType) {
    this.responseType = responseType;
    return this;
  }

  /**
   * Expected response type required when performing a query. Specific for queries that are  handled by Axon Framework applications. 
   *
   * @return responseType
   */
  @Schema(name = "responseType", description = "Expected response type required when performing a query. Specific for queries that are  handled by Axon Framework applications. ", required = false)
  public String getResponseType() {
    return responseType;
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  public QueryMessage responseTypeEncoding(String responseTypeEncoding) {
    this.responseTypeEncoding = responseTypeEncoding;
    return this;
  }

  /**
   * Specifies the way that the Axon Framework application expects the response type to be  serialized. Values `application/json` and `application/xml` are valid for Axon Framework. 
   *
   * @return responseTypeEncoding
   */
  @Schema(name = "responseTypeEncoding", example = "application/json", description = "Specifies the way that the Axon Framework application expects the response type to be  serialized. Values `application/json` and `application/xml` are valid for Axon Framework. ", required = false)
  public String getResponseTypeEncoding() {
    return responseTypeEncoding;
  }

  public void setResponseTypeEncoding(String responseTypeEncoding) {
    this.responseTypeEncoding = responseTypeEncoding;
  }

  /**
   * No id is generated here; it stays null unless a caller or the JSON supplies one.
   */
  public QueryMessage id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Unique message identifier
   *
   * @return id
   */
  @Schema(name = "id", example = "59eed54e-ccb4-48ac-af01-144f0ca68f67", description = "Unique message identifier", required = false)
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Stores the given map reference directly, so later changes to the caller's map show up in this
   * message.
   */
  public QueryMessage metaData(Map<String, String> metaData) {
    this.metaData = metaData;
    return this;
  }

  /**
   * Lazily creates a HashMap on the first put; a repeated key overwrites the earlier value, and
   * HashMap keeps no key order.
   */
  public QueryMessage putMetaDataItem(String key, String metaDataItem) {
    if (this.metaData == null) {
      this.metaData = new HashMap<>();
    }
    this.metaData.put(key, metaDataItem);
    return this;
  }

  /**
   * Key-value map with message meta data
   *
   * @return metaData
   */
  @Schema(name = "metaData", example = "{\"some key\":\"some value\",\"another key\":\"another value\"}", description = "Key-value map with message meta data", required = false)
  public Map<String, String> getMetaData() {
    return metaData;
  }

  public void setMetaData(Map<String, String> metaData) {
    this.metaData = metaData;
  }

  /**
   * Skips the JsonNode conversion applied on deserialization, so a payload set here as a String
   * stays a String, while the same text read from JSON becomes a text node and the two messages
   * compare unequal.
   */
  public QueryMessage payload(Object payload) {
    this.payload = payload;
    return this;
  }

  /**
   * Text payload. Accepts JSON, XML, UTF-8 Text, Base64 encoded binary data
   *
   * @return payload
   */
  @Schema(name = "payload", example = "{\"some\":\"payload\"}", description = "Text payload. Accepts JSON, XML, UTF-8 Text, Base64 encoded binary data", required = false)
  public Object getPayload() {
    return payload;
  }

  /**
   * Makes Jackson build a JsonNode for the payload whatever the JSON holds, so an object, array,
   * string or number all arrive as a tree node rather than a Map or String.
   */
  @JsonDeserialize(as = JsonNode.class)
  public void setPayload(Object payload) {
    this.payload = payload;
  }

  public QueryMessage payloadType(String payloadType) {
    this.payloadType = payloadType;
    return this;
  }

  /**
   * Type of the payload. To integrate with Axon Framework based application use fully-qualified class name
   *
   * @return payloadType
   */
  @Schema(name = "payloadType", example = "local.application.client.Payload", description = "Type of the payload. To integrate with Axon Framework based application use fully-qualified class name", required = false)
  public String getPayloadType() {
    return payloadType;
  }

  public void setPayloadType(String payloadType) {
    this.payloadType = payloadType;
  }

  public QueryMessage payloadRevision(String payloadRevision) {
    this.payloadRevision = payloadRevision;
    return this;
  }

  /**
   * Revision of the payload.
   *
   * @return payloadRevision
   */
  @Schema(name = "payloadRevision", example = "1.0", description = "Revision of the payload.", required = false)
  public String getPayloadRevision() {
    return payloadRevision;
  }

  public void setPayloadRevision(String payloadRevision) {
    this.payloadRevision = payloadRevision;
  }

  /**
   * Payload equality follows the runtime type's equals, which for JsonNode trees compares content
   * deeply; the other fields use Objects.equals, and a subclass instance never matches.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryMessage queryMessage = (QueryMessage) o;
    return Objects.equals(this.name, queryMessage.name) &&
        Objects.equals(this.numberOfResponses, queryMessage.numberOfResponses) &&
        Objects.equals(this.responseCardinality, queryMessage.responseCardinality) &&
        Objects.equals(this.responseType, queryMessage.responseType) &&
        Objects.equals(this.responseTypeEncoding, queryMessage.responseTypeEncoding) &&
        Objects.equals(this.id, queryMessage.id) &&
        Objects.equals(this.metaData, queryMessage.metaData) &&
        Objects.equals(this.payload, queryMessage.payload) &&
        Objects.equals(this.payloadType, queryMessage.payloadType) &&
        Objects.equals(this.payloadRevision, queryMessage.payloadRevision);
  }

  /**
   * Covers the same ten fields as equals so that equal messages hash alike; mutating a field after
   * inserting the message into a hash-based collection breaks lookups.
   */
  @Override
  public int hashCode() {
    return Objects.hash(name, numberOfResponses, responseCardinality, responseType, responseTypeEncoding, id, metaData, payload, payloadType, payloadRevision);
  }

  /**
   * Prints one field per line through toIndentedString, so a multi-line payload or metadata
   * rendering stays indented under its label.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryMessage {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    numberOfResponses: ").append(toIndentedString(numberOfResponses)).append("\n");
    sb.append("    responseCardinality: ").append(toIndentedString(responseCardinality)).append("\n");
    sb.append("    responseType: ").append(toIndentedString(responseType)).append("\n");
    sb.append("    responseTypeEncoding: ").append(toIndentedString(responseTypeEncoding)).append("\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    metaData: ").append(toIndentedString(metaData)).append("\n");
    sb.append("    payload: ").append(toIndentedString(payload)).append("\n");
    sb.append("    payloadType: ").append(toIndentedString(payloadType)).append("\n");
    sb.append("    payloadRevision: ").append(toIndentedString(payloadRevision)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the word null.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline so nested output lines up; the first line is left
    // unindented because it follows the field label on the same line.
    return o.toString().replace("\n", "\n    ");
  }

}
