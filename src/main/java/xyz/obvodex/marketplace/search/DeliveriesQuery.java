/*
 * Lists catalog rows whose id is among the player's pending deliveries from WebMarket. It builds
 * an IN query with one placeholder per delivery id and hands the template and ids to
 * MarketPlaceQuery's custom-query constructor. Deliveries are fetched again on every call.
 */
package xyz.obvodex.marketplace.search;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import xyz.obvodex.marketplace.webmarket.WebMarket;

public class DeliveriesQuery implements IMPQuery{
    private UUID player;

    public DeliveriesQuery(UUID player) {
        this.player = player;
    }

    private List<String> getDeliveries(){
        List<String> deliveries = new ArrayList<>();
        for (String delivery : (List<String>) WebMarket.getDeliveries(player)) {
            deliveries.add(delivery);
        }
        return deliveries;
    }

    private String getQuery(List<String> deliveries){
        // Three deliveries give "where `id` in (?,?,?)"; MarketPlaceQuery.query fills %select% and
        // %from% and binds the ids in list order.
        return "select %select% from %from% where `id` in ("+String.join(",", Collections.nCopies(deliveries.size(), "?"))+")";
    }


    @Override
    public int getItemSize(){
        List<String> deliveries = getDeliveries();
        // An empty list would produce "in ()", so zero is returned without touching the database.
        if(deliveries.isEmpty())return 0;
        return new MarketPlaceQuery(getQuery(deliveries), deliveries.toArray()).getItemSize();
    }

    @Override
    public ResultSet getItems(String suffix) {
        List<String> deliveries = getDeliveries();
        // Callers receive null when there are no deliveries and must handle it.
        if(deliveries.isEmpty())return null;
        return new MarketPlaceQuery(getQuery(deliveries), deliveries.toArray()).getItems(suffix);
    }
}
