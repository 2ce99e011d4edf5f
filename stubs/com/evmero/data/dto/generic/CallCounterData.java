// Stand-in for the absent com.evmero.data library: count of HTTP calls made to one URL.
package com.evmero.data.dto.generic;

import java.time.LocalDateTime;
import lombok.Data;

@Data
public class CallCounterData {
	private String url;
	private int totalCalls;
	private int callsLeft = -1;
	private LocalDateTime lastCallTime;
}
