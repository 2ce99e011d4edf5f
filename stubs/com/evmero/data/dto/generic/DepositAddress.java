// Stand-in for the absent com.evmero.data library: deposit address of a coin on a network.
package com.evmero.data.dto.generic;

import lombok.Data;

@Data
public class DepositAddress {
	private String coin;
	private String network;
	private String address;
	private String tag;
}
