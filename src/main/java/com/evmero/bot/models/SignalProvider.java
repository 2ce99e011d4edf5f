package com.evmero.bot.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A signal provider name and whether it is allowed; equal by both, so a set keeps one of each.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class SignalProvider {
    private String name;
    /**
     * Part of equality, so one name both allowed and not allowed counts twice.
     */
    private boolean allowed;
}
