// Stand-in for the absent com.evmero.data library: a coin of the exchange wallet and its networks.
package com.evmero.data.dto.generic;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class CoinInformation {
	private String coin;
	private String name;
	private List<String> networks = new ArrayList<>();
}
