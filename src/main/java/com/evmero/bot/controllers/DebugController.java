/*
 * Plain-text debug endpoints for inspecting counters. They list the shared HTTP call counters and
 * database call counters, either all of them or only the recent ones. They also return the live
 * order book for a currency pair as JSON. Each list is formatted line by line, sorted as text and
 * joined with HTML line breaks.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.utils.GsonHolder;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/debug/*")
public class DebugController {

  /**
   * Minute resolution, day first; the recent-call filter and the sort order below both depend on
   * this pattern.
   */
  private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

  @Autowired
  private EvmeRoService evmeRoService;

  @RequestMapping("/callsCounter")
  public String calls() {
    List<String> calls = new ArrayList<>();
    // The current time is formatted with the same minute pattern, so the contains check below
    // keeps only counters whose last call fell in this exact minute, e.g. "05-03-2024 14:07"
    // matches only a call made at 14:07 that day.
    String currentTime = Util.getDateTime().format(format);
    HTTPClientManager.getCallsCounter().values().forEach(a -> {
      if (a.getLastCallTime().format(format).contains(currentTime)) {
        // Each line reads time-url-totalCalls-(left:n).
        calls.add(String.format(Locale.US, "%s-%s-%s-(left:%s)", a.getLastCallTime().format(format), a.getUrl(), a.getTotalCalls(), a.getCallsLeft()));
      }
    });
    // The sort is plain text order, so lines starting with dd-MM-yyyy order by day before month or
    // year.
    calls.sort(Comparator.comparing(String::toString));
    return String.join("<BR />",calls);
  }

  @RequestMapping("/callsCounterAll")
  public String allCalls() {
    List<String> calls = new ArrayList<>();
    HTTPClientManager.getCallsCounter().values().forEach(a -> calls.add(String.format(Locale.US, "%s-%s-%s-(left:%s)", a.getLastCallTime().format(format), a.getUrl(), a.getTotalCalls(), a.getCallsLeft())));
    calls.sort(Comparator.comparing(String::toString));
    return String.join("<BR />",calls);
  }

  @RequestMapping("/dbcallscounter")
  public String dbcalls() {
    List<String> calls = new ArrayList<>();
    // The cutoff is the current time cut to whole minutes, minus five minutes, in epoch seconds.
    // At 14:07:42 the cutoff is 14:02:00, so a call at 14:01:59 is left out. The local time is
    // treated as UTC here and again when formatting, so the two stay consistent.
    long currentTime = Util.getDateTime().withSecond(0).minusMinutes(5).toEpochSecond(ZoneOffset.UTC);
    StaticUtil.dbCallsCounter.forEach(a -> {
      if (a.getLastCallTime() >= currentTime) {
        calls.add(String.format(Locale.US, "%s-%s-%s", LocalDateTime.ofEpochSecond(a.getLastCallTime(), 0, ZoneOffset.UTC).format(format), a.getUrl(), a.getTotalCalls()));
      }
    });
    calls.sort(Comparator.comparing(String::toString));
    return String.join("<BR />",calls);
  }

  @RequestMapping("/dbcallscounterAll")
  public String alldbCalls() {
    List<String> calls = new ArrayList<>();
    // Unlike dbcalls, this applies no time cutoff and prints every entry in
    // StaticUtil.dbCallsCounter.
    StaticUtil.dbCallsCounter.forEach(a -> calls.add(String.format(Locale.US, "%s-%s-%s", LocalDateTime.ofEpochSecond(a.getLastCallTime(), 0, ZoneOffset.UTC).format(format), a.getUrl(), a.getTotalCalls())));
    calls.sort(Comparator.comparing(String::toString));
    return String.join("<BR />",calls);
  }

  @RequestMapping("/bidOrderBook")
  public String bidOrderbook(String currencyPair) {
    return GsonHolder.gson().toJson(evmeRoService.getRealTimeOrderBookBuyOrders(currencyPair));
  }

  @RequestMapping("/askOrderBook")
  public String askOrderbook(String currencyPair) {
    // The sell-side counterpart of bidOrderbook, using the same parameter binding and JSON output.
    return GsonHolder.gson().toJson(evmeRoService.getRealTimeOrderBookSellOrders(currencyPair));
  }

}
