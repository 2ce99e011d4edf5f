// Stand-in for the absent com.evmero.data library: outcome of an order cancel (success code).
package com.evmero.data.dto.generic;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CancelOrderResult {
	private int success;
}
