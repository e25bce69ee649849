package com.rennero.ecommerce.model.payment;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * This class is used to represent the payment configuration,which is used to
 * configure payment service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@AllArgsConstructor
public class PaymentConfiguration {

  private int userId;
  private String skewCode;
  /**
   * Default of 1 holds only through the no-argument constructor; the all-arguments constructor
   * sets every field.
   */
  private int outletId = 1;
  private String apiKey;

  public PaymentConfiguration(){}

}
