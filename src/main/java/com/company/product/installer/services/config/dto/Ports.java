package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Port numbers use Integer, so a port that was never set stays null instead of defaulting to zero.
 */
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class Ports {
   
   private Integer director;
   private Integer transporter1;
   private Integer range1Start;
   private Integer range1End;
   
}
