/*
 * Holds two nullable Long tokens that Jackson maps to the JSON keys firstEventToken and
 * lastEventToken, and that Swagger describes as optional schema fields. Callers set values either
 * through the chaining methods, which return this, or through the plain setters. Equality, hashing
 * and text output all use both fields.
 */
package io.obrelia.synapse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(
    name = "EventStoreInformation",
    description = "information about the event store"
)
public class EventStoreInformation {

  @JsonProperty("firstEventToken")
  private Long firstEventToken;

  @JsonProperty("lastEventToken")
  private Long lastEventToken;

  /**
   * Returns this so calls can chain, as in new
   * EventStoreInformation().firstEventToken(1L).lastEventToken(9L).
   */
  public EventStoreInformation firstEventToken(Long firstEventToken) {
    this.firstEventToken = firstEventToken;
    return this;
  }

  /**
   * Get firstEventToken
   * @return firstEventToken
  */
  
  @Schema(name = "firstEventToken", required = false)
  public Long getFirstEventToken() {
    return firstEventToken;
  }

  public void setFirstEventToken(Long firstEventToken) {
    this.firstEventToken = firstEventToken;
  }

  public EventStoreInformation lastEventToken(Long lastEventToken) {
    this.lastEventToken = lastEventToken;
    return this;
  }

  /**
   * Get lastEventToken
   * @return lastEventToken
  */
  
  @Schema(name = "lastEventToken", required = false)
  public Long getLastEventToken() {
    return lastEventToken;
  }

  public void setLastEventToken(Long lastEventToken) {
    this.lastEventToken = lastEventToken;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a base
    // instance, even when the tokens match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventStoreInformation eventStoreInformation = (EventStoreInformation) o;
    // Objects.equals treats two null tokens as equal, so two instances with no tokens set are
    // equal.
    return Objects.equals(this.firstEventToken, eventStoreInformation.firstEventToken) &&
        Objects.equals(this.lastEventToken, eventStoreInformation.lastEventToken);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects get equal hashes.
    return Objects.hash(firstEventToken, lastEventToken);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EventStoreInformation {\n");
    sb.append("    firstEventToken: ").append(toIndentedString(firstEventToken)).append("\n");
    sb.append("    lastEventToken: ").append(toIndentedString(lastEventToken)).append("\n");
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
    // Indents continuation lines so a multi-line nested value stays aligned under its field, while
    // Long values have no newlines and print unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
