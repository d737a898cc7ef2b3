package com.company.product.dto;

import lombok.Data;

/**
 * An inclusive range of build numbers, read from the install script's "from" and "to" fields.
 */
@Data
public class BuildRange {

    /**
     * Both ends count, so from 5 to 5 covers build 5 alone.
     */
    private int from;
    private int to;
}
