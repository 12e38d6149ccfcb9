/*
 * Builds a list of tickets from parser callbacks, then filters, flags, counts and sorts that list
 * in place. Each "root" start appends a Ticket, and each "histories" start appends a TicketHistory
 * to the latest Ticket. Text callbacks then fill whichever of these was added last, so all parse
 * state lives in the tickets list. removeExpired drops tickets that are not yet available, and
 * markExpired sets the expired flag. countNewTickets and sortTickets both read that flag, so they
 * only see expiry that markExpired has already recorded. getTickets hands out the live list that
 * these methods change.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.copro.common.method.AppUtils;

public class TicketList extends jp.gartador.copro.xml.ResourceXmlParser {

    private String dataTag = "TicketDataList";
    private boolean ready = false;
    private ArrayList<Ticket> tickets;
    /**
     * Stays -1 until countNewTickets runs; after that it holds the count, which may be zero.
     */
    private int newTicketCount;

    public TicketList(){
        this.tickets = new ArrayList<Ticket>();
        this.newTicketCount = -1;
    }

    /**
     * Has getters only; the enclosing TicketList writes its private fields directly during parsing
     * and in addSampleTickets.
     */
    public class Ticket{
        private int id;
        private int ticketsId;
        private int inventoryQuantity;
        private int usedQuantity;
        private Date availableAt;
        private Date expiredAt;
        private boolean keepDisplayOn;
        private int quantity;
        private String name;
        /**
         * Stays null until a bg_color value arrives; onText replaces any value shorter than six
         * characters with "000000".
         */
        private String bgColor;
        private int thumbnailImageId;
        private int topImageId;
        private boolean newFlag;
        private ArrayList<TicketHistory> histories;
        private String usersName;
        private Date created;
        private Date modified;
        /**
         * Only markExpired sets this, and nothing in this class resets it to false.
         */
        private boolean expired;
        public Ticket(){
            this.id = 0;
            this.ticketsId = 0;
            this.inventoryQuantity = 0;
            this.usedQuantity = 0;
            this.availableAt = null;
            this.expiredAt = null;
            this.keepDisplayOn = false;
            this.quantity = 0;
            this.name = "";
            this.bgColor = null;
            this.thumbnailImageId = 0;
            this.topImageId = 0;
            this.newFlag = false;
            this.histories = new ArrayList<TicketHistory>();
            this.usersName = "";
            this.created = null;
            this.modified = null;
            this.expired = false;
        }

        public int getId() {
            return id;
        }

        public int getTicketsId() {
            return ticketsId;
        }

        public int getInventoryQuantity() {
            return inventoryQuantity;
        }

        public int getUsedQuantity() {
            return usedQuantity;
        }

        public Date getAvailableAt() {
            return availableAt;
        }

        public Date getExpiredAt() {
            return expiredAt;
        }

        public String getName() {
            return name;
        }

        public String getBgColor() {
            return bgColor;
        }

        public int getThumbnailImageId() {
            return thumbnailImageId;
        }

        public int getTopImageId() {
            return topImageId;
        }

        public boolean isNew() {
            return newFlag;
        }

        public ArrayList<TicketHistory> getHistories(){
            return histories;
        }

        public boolean isExpired(){
            return expired;
        }
    }

    /**
     * One history entry of a ticket, filled from text under a "histories" element; changeTo stays
     * 0 and created stays null until such text arrives.
     */
    public class TicketHistory{
        private int changeTo;
        private Date created;

        public TicketHistory(){
            this.changeTo = 0;
            this.created = null;
        }

        public int getChangeTo() {
            return changeTo;
        }

        public Date getCreated() {
            return created;
        }
    }

    /**
     * The list object that getTickets returned earlier is the one that clear() empties, so callers
     * holding it see it become empty; the field then points to a fresh list.
     */
    public void clearTickets(){
        if(tickets != null){
            if(tickets.size() != 0){
                tickets.clear();
            }
        }
        tickets = new ArrayList<Ticket>();
    }

    /**
     * Clears newFlag on every ticket with that id, so duplicates are all marked; an unknown id
     * changes nothing.
     */
    public void markAsRead(int id){
        for(Ticket ticket : tickets){
            if(id == ticket.id){
                ticket.newFlag = false;
            }
        }
    }

    @Override
    protected void onResourceStart(String currentElement) {
        // Each "root" element starts a new ticket, and later text goes to it because onText always
        // writes to the last entry.
        if(currentElement.equals("root")){
            Ticket entry = new Ticket();
            entry.histories = new ArrayList<TicketHistory>();
            tickets.add(entry);
        }
        // A "histories" element must follow a "root" one: on an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        if(currentElement.equals("histories")){
            Ticket entry = tickets.get(tickets.size() - 1);
            if(entry.histories == null){
                entry.histories = new ArrayList<TicketHistory>();
            }
            entry.histories.add(new TicketHistory());
        }
    }
    @Override
    protected void onText(String currentElement, String relationPath, String text) {
        if(currentElement.equals("root")){
            // Text that arrives before any "root" start is dropped instead of written.
            if(tickets.size() <= 0){
                return;
            }
            Ticket entry = tickets.get(tickets.size() - 1);
            if(relationPath.equals("id")){
                // Numeric fields other than quantity go through Integer.valueOf, so a non-numeric
                // value throws NumberFormatException out of this callback.
                entry.id = Integer.valueOf(text);
            }
            else if(relationPath.equals("tickets_id")){
                entry.ticketsId = Integer.valueOf(text);
            }
            else if(relationPath.equals("inventory_quantity")){
                entry.inventoryQuantity = Integer.valueOf(text);
            }
            else if(relationPath.equals("used_quantity")){
                entry.usedQuantity = Integer.valueOf(text);
            }
            else if(relationPath.equals("availabled_at")){
                entry.availableAt = AppUtils.parseDate(text,"yyyy-MM-dd HH:mm:ss");
            }
            else if(relationPath.equals("expired_at")){
                entry.expiredAt = AppUtils.parseDate(text,"yyyy-MM-dd HH:mm:ss");
            }
            else if(relationPath.equals("keep_display_on")){
                // Any non-zero number counts as true, so "2" sets keepDisplayOn just as "1" does.
                if(Integer.valueOf(text) == 0){
                    entry.keepDisplayOn = false;
                }
                else{
                    entry.keepDisplayOn = true;
                }
            }
            else if(relationPath.equals("quantity")){
                // Unlike the other numbers, a quantity that cannot be parsed falls back to 0
                // instead of throwing.
                try{
                    entry.quantity = Integer.valueOf(text);
                }catch(Exception e){
                    entry.quantity = 0;
                }
            }
            else if(relationPath.equals("name")){
                entry.name = text;
            }
            else if(relationPath.equals("bg_color")){
                entry.bgColor = text;
                // For example, "fff" becomes "000000", while "f97398" and any longer value are
                // kept as they are.
                if(entry.bgColor.length() < 6){
                    entry.bgColor = "000000";
                }
            }
            else if(relationPath.equals("thumbnail_image_id")){
                entry.thumbnailImageId = Integer.valueOf(text);
            }
            else if(relationPath.equals("top_image_id")){
                entry.topImageId = Integer.valueOf(text);
            }
            else if(relationPath.equals("is_new")){
                if(Integer.valueOf(text) == 0){
                    entry.newFlag = false;
                }
                else{
                    entry.newFlag = true;
                }
            }
            else if(relationPath.equals("users_name")){
                entry.usersName = text;
            }
            else if(relationPath.equals("created")){
                // Under "root" this value goes on the ticket; the same key under "histories" goes
                // on the history entry instead.
                entry.created = AppUtils.parseDate(text,"yyyy-MM-dd HH:mm:ss");
            }
            else if(relationPath.equals("modified")){
                entry.modified = AppUtils.parseDate(text,"yyyy-MM-dd HH:mm:ss");
            }
        }
        else if(currentElement.equals("histories")){
            // Under "histories" the text fills the last history entry of the last ticket, and it
            // is dropped if either list is empty.
            if(tickets.size() <= 0){
                return;
            }
            Ticket entry = tickets.get(tickets.size() - 1);
            if(entry.histories.size() <= 0){
                return;
            }
            TicketHistory history = entry.histories.get(entry.histories.size() - 1);
            if(relationPath.equals("change_to")){
                history.changeTo = Integer.valueOf(text);
            }
            else if(relationPath.equals("created")){
                history.created = AppUtils.parseDate(text,"yyyy-MM-dd HH:mm:ss");
            }
        }
    }

    public ArrayList<Ticket> getTickets(){
        return this.tickets;
    }

    /**
     * Only availableAt is checked here, never expiredAt. With now at 09:59, a ticket available
     * from 10:00 is dropped. A ticket available from exactly 09:59 is kept because the test is >=,
     * and a ticket with a null availableAt is kept.
     */
    public void removeExpired(){
        // 利用開始前のチケットを除く（keepDisplayOn のものは残す）
        ArrayList<Ticket> newTickets = new ArrayList<Ticket>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( System.currentTimeMillis() );
        Date date = cal.getTime();
        for(Ticket ticket : tickets){
            if(ticket.keepDisplayOn || ticket.availableAt == null || (date.getTime() >= ticket.availableAt.getTime())){
                newTickets.add(ticket);
            }
        }

        // Clearing first empties the list object that getTickets handed out earlier, so those
        // references see no tickets; only later getTickets calls return the filtered list.
        tickets.clear();
        tickets = newTickets;
    }

    /**
     * The test uses a strict >, so a ticket whose expiredAt equals now to the millisecond is not
     * yet expired. A null expiredAt never expires, and a flag that is already set is never
     * cleared.
     */
    public void markExpired(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( System.currentTimeMillis() );
        Date date = cal.getTime();
        for(Ticket ticket : tickets){
            if(ticket.expiredAt != null){
                if(date.getTime() > ticket.expiredAt.getTime()){
                    ticket.expired = true;
                }
            }
        }
    }

    /**
     * A ticket counts only if it is new, is not flagged expired and has non-zero inventory. For
     * example, three new tickets, one of them expired and one with inventory 0, give a count of 1.
     */
    public void countNewTickets(){
        newTicketCount = 0;
        for(Ticket ticket : tickets){
            if(ticket.newFlag){
                if(!ticket.isExpired()){
                    if(ticket.inventoryQuantity != 0){
                        newTicketCount++;
                    }
                }
            }
        }
    }

    /**
     * Puts unexpired tickets before expired ones, then in-stock before zero-inventory, then orders
     * by descending ticketsId.
     */
    class TicketComparator implements Comparator{
        ArrayList<Ticket> tickets;
        public TicketComparator(ArrayList<Ticket> tickets){
            this.tickets = tickets;
        }

        public int compareTickets(Ticket t1,Ticket t2){
            // 0  同じ
            //-1  aのほうが前(小)
            // 1  bのほうが前(大)
            // 期限切れ、在庫切れのものを後ろにし、同じ条件同士は ticketsId の降順
            if(t1.isExpired() != t2.isExpired()){
                return t1.isExpired() ? 1 : -1;
            }else if((t1.getInventoryQuantity() == 0) != (t2.getInventoryQuantity() == 0)){
                return (t1.getInventoryQuantity() == 0) ? 1 : -1;
            }else{
                // The result is positive when t2 has the larger id; for example, t1=5 and t2=9
                // give 4, so the ticket with id 9 sorts first.
                return t2.ticketsId - t1.ticketsId;
            }
        }

        @Override
        public int compare(Object o, Object o1) {
            Ticket t1 = (Ticket) o;
            Ticket t2 = (Ticket) o1;
            return compareTickets(t1,t2);
        }
    }

    /**
     * Collections.sort is stable, so tickets that compare equal keep their parsed order; lists of
     * zero or one ticket are left alone.
     */
    public void sortTickets(){
        if(tickets.size() > 1){
            TicketComparator comparator = new TicketComparator(tickets);
            Collections.sort(tickets,comparator);
        }
    }

    /**
     * Appends one demo ticket built from fixed values without parsing. keepDisplayOn is true, so
     * removeExpired keeps it whatever its availableAt. Its inventory of 8 is non-zero, and its two
     * history entries both have changeTo -1.
     */
    public void addSampleTickets(){
        Ticket t = new Ticket();
        t.id = -2;
        t.ticketsId = -2;
        t.inventoryQuantity = 8;
        t.usedQuantity = 2;
        t.availableAt = AppUtils.parseDate("2017-08-01 00:00:00","yyyy-MM-dd HH:mm:ss");
        t.expiredAt = AppUtils.parseDate("2017-12-31 00:00:00","yyyy-MM-dd HH:mm:ss");
        t.keepDisplayOn = true;
        t.name = "100円チケット";
        t.bgColor = "f97398";
        t.thumbnailImageId = -2;
        t.topImageId = -2;
        t.newFlag = false;
        for(int i=0;i<2;i++){
            TicketHistory h = new TicketHistory();
            h.changeTo = -1;
            h.created = AppUtils.parseDate((i == 0) ? "2017-08-01 00:00:00" : "2017-08-10 00:00:00","yyyy-MM-dd HH:mm:ss");
            t.histories.add(h);
        }
        tickets.add(t);
    }

}
