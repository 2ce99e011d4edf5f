// Stand-in for the absent com.evmero.data library: an order book: buy and sell levels.
package com.evmero.data.dto.generic;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class OrderBookItemHolder {
	private List<OrderBookItem> buys = new ArrayList<>();
	private List<OrderBookItem> sells = new ArrayList<>();
}
