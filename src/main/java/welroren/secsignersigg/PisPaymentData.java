/*
 * Wraps the parsed JSON of a PIS payment request and its optional schedule and reads fields from
 * them. Payments live in the list request.payments of paymentRequest. The instance getters read
 * payment 0, while the static ...Of helpers take a single payment map and so also fit each entry
 * from iteratePayments. The schedule readers take the first execution and the cycle, each from one
 * of two alternative keys. Missing request data throws RestException in the request readers, while
 * iteratePayments and the schedule readers return an empty iterator or null instead.
 */
package welroren.secsignersigg;

import welroren.secsignerext.JsonUtil;
import welroren.secsignerext.DateUtils;

import welroren.secsignerext.RestException;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import welroren.secsignerext.Logger;

public class PisPaymentData
{
    /**
     * Only set by the constructor and returned by getPaymentId.
     */
    private String paymentId;
    /**
     * May be null, which the request readers turn into a RestException. Holds serviceType at the
     * top level and the payments list under request.
     */
    private Map<String, Object> paymentRequest;
    /**
     * May be null, in which case hasSchedule is false and the schedule readers return null.
     */
    private Map<String, Object> schedule;

    public PisPaymentData(final String paymentId,
            final Map<String, Object> paymentRequest,
            final Map<String, Object> schedule)
    {
        super();
        this.paymentId = paymentId;
        this.paymentRequest = paymentRequest;
        this.schedule = schedule;
    }

    public String getPaymentId()
    {
        return paymentId;
    }

    @SuppressWarnings({ "unchecked", "boxing" })
    public String getServiceType()
    {
        // Unlike the other readers, this one does not check paymentRequest for null, and a
        // non-String value throws ClassCastException.
        return (String) paymentRequest.get("serviceType");
    }

    /**
     * Returns payment i from request.payments. A missing request, a missing list or a null entry
     * gives RestException. An index outside the list throws IndexOutOfBoundsException, which is not
     * caught.
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    public Map<String, Object> getPayment(final int i) throws RestException
    {
        if (paymentRequest != null)
        {
            try
            {
                // pis supports multiple payments (within the list)
                final Map<String, Object> req = JsonUtil.getObject(paymentRequest,
                        new String[] { "request" });
                if (req != null)
                {
                    final List<?> payments = JsonUtil.getList(
                            req, "payments");
                    if (payments != null)
                    {
                        if (payments.get(i) != null)
                        {
                            return (Map<String, Object>) payments.get(i);
                        }
                    }
                }
            }
            catch (final IllegalArgumentException e)
            {
                // An IllegalArgumentException while reading the JSON is rethrown as RestException
                // with the same message.
                throw new RestException(e.getMessage(), (Throwable) e);
            }
        }
        throw new RestException("No payment found in PIS object");
    }

    @SuppressWarnings("unchecked")
    public int getPaymentCount() throws RestException
    {
        if (paymentRequest != null)
        {
            try
            {
                final Map<String, Object> req = JsonUtil.getObject(paymentRequest,
                        new String[] { "request" });
                if (req != null)
                {
                    // Reads the list directly with an unchecked cast. An empty list gives 0, while
                    // a missing list gives RestException.
                    final List<Map<String, Object>> payments = (List<Map<String, Object>>) req
                            .get("payments");
                    if (payments != null)
                    {
                        return payments.size();
                    }
                }
            }
            catch (final IllegalArgumentException e)
            {
                throw new RestException(e.getMessage(), (Throwable) e);
            }
        }
        throw new RestException("No payment found in PIS object");
    }

    @SuppressWarnings("unchecked")
    public Iterator<?> iteratePayments() throws RestException
    {
        // Unlike getPaymentCount and getPayment, a missing request or list gives an empty iterator
        // instead of a RestException. Only an IllegalArgumentException while reading throws.
        if (paymentRequest != null)
        {
            try
            {
                final Map<String, Object> req = JsonUtil.getObject(paymentRequest,
                        new String[] { "request" });
                if (req != null)
                {
                    final List<Map<String, Object>> payments = (List<Map<String, Object>>) req
                            .get("payments");
                    if (payments != null)
                    {
                        return payments.iterator();
                    }
                }
            }
            catch (final IllegalArgumentException e)
            {
                throw new RestException(e.getMessage(), (Throwable) e);
            }
        }
        return Collections.emptyIterator();
    }

    public String getAmount() throws RestException
    {
        // These five getters all read the first payment. A request with several payments is
        // described only by payment 0, and an empty list makes getPayment throw
        // IndexOutOfBoundsException.
        return amountOf(getPayment(0));
    }

    public String getCurrency() throws RestException
    {
        return currencyOf(getPayment(0));
    }

    public String getBeneficiaryName() throws RestException
    {
        return beneficiaryNameOf(getPayment(0));
    }

    public String getBeneficiaryAccountNumber() throws RestException
    {
        return beneficiaryAccountOf(getPayment(0));
    }

    public String getBeneficiaryBic() throws RestException
    {
        return beneficiaryBicOf(getPayment(0));
    }

    @SuppressWarnings("unchecked")
    public static String amountOf(final Map<String, Object> payment)
    {
        // The amount object nests both value and currency: an amount object with amount 10.50 and
        // currency EUR gives the text 10.50. A payment without an amount object throws
        // NullPointerException, and a missing inner value gives the string null.
        return String
                .valueOf(((Map<String, Object>) payment.get("amount"))
                        .get("amount"));
    }

    @SuppressWarnings("unchecked")
    public static String currencyOf(final Map<String, Object> payment)
    {
        return String
                .valueOf(((Map<String, Object>) payment.get("amount"))
                        .get("currency"));
    }

    public static String beneficiaryNameOf(
            final Map<String, Object> payment)
    {
        // String.valueOf turns a missing key into the four-letter string null rather than a null
        // reference; the account and BIC helpers behave the same way.
        return String.valueOf(payment.get("beneficiaryName"));
    }

    public static String beneficiaryAccountOf(
            final Map<String, Object> payment)
    {
        return String.valueOf(payment.get("beneficiaryAccountNumber"));
    }

    public static String beneficiaryBicOf(
            final Map<String, Object> payment)
    {
        return String.valueOf(payment.get("beneficiaryAgentBic"));
    }

    private final Object findFirstExecution()
    {
        /*
         * the first execution may be given as firstExecution or as firstExecutionDate,
         * firstExecution takes precedence
         */
        if (schedule != null)
        {
            if (schedule.get("firstExecution") != null)
            {
                return schedule.get("firstExecution");
            }
            else if (schedule.get("firstExecutionDate") != null)
            {
                return schedule.get("firstExecutionDate");
            }
        }
        return null;
    }

    @SuppressWarnings("boxing")
    public String getFirstExecutionDate()
    {
        // Returns the raw value as text, whatever its type, without any formatting; a list value
        // gives its toString form.
        final Object firstExecution = findFirstExecution();
        if (firstExecution != null)
        {
            return String.valueOf(firstExecution);
        }
        return null;
    }

    /**
     * @param pattern
     * @return the first execution formatted with the given pattern, the raw value if it
     *         can't be parsed, or null if there is none
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    public String formatFirstExecution(final String pattern)
    {
        // Handles three shapes: a Date is formatted directly, a List is joined into a
        // slash-separated string and parsed, and anything else is parsed from its text.
        final Object firstExecution = findFirstExecution();
        if (firstExecution != null)
        {
            Date executionDate = null;
            if (firstExecution instanceof Date)
            {
                executionDate = (Date) firstExecution;
            }
            else if (firstExecution instanceof List)
            {
                // join the list items with "/" into a date string
                final StringBuilder date = new StringBuilder();
                final Iterator<Object> it = ((List<Object>) firstExecution)
                        .iterator();
                while (it.hasNext())
                {
                    String digit = String.valueOf(it.next());
                    // Items of one character get a leading zero, so a list with items 4 and 10
                    // becomes 04/10 before parsing.
                    if (digit.length() == 1)
                    {
                        // pad single digits with a leading zero
                        digit = "0" + digit;
                    }
                    date.append(digit);
                    if (it.hasNext())
                    {
                        date.append("/");
                    }
                }
                try
                {
                    // If parsing fails, the error is logged and the joined text is returned as it
                    // is, not null.
                    executionDate = DateUtils.parse(date.toString());
                }
                catch (Exception e)
                {
                    Logger.error(e);
                    // in any case we return the raw value we had
                    return date.toString();
                }
            }
            else
            {
                final String date = String.valueOf(firstExecution);
                try
                {
                    executionDate = DateUtils.parse(date);
                }
                catch (Exception e)
                {
                    Logger.error(e);
                    // in any case we return the raw value we had
                    return date;
                }
            }

            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException, which is not caught here; a new formatter is built on
            // every call.
            return new SimpleDateFormat(pattern)
                    .format(executionDate);
        }
        return null;
    }

    /**
     * @return if schedule is not null, then maybe this is a recurring payment
     */
    public boolean hasSchedule()
    {
        // True for any schedule map, even an empty one.
        return schedule != null;
    }

    /**
     * @return the cycle or recurrence of the schedule, or null if there is none
     */
    public Object findCycle()
    {
        // cycle takes precedence over recurrence, just as firstExecution takes precedence over
        // firstExecutionDate.
        if (schedule != null)
        {
            if (schedule.get("cycle") != null)
            {
                return schedule.get("cycle");
            }
            else if (schedule.get("recurrence") != null)
            {
                return schedule.get("recurrence");
            }
        }
        return null;
    }

    public String getCycle()
    {
        // Text form of findCycle's value, or null when neither key is set.
        final Object cycle = findCycle();
        if (cycle != null)
        {
            return String.valueOf(cycle);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public String getRemitterAccountNumber() throws RestException
    {
        if (paymentRequest != null)
        {
            try
            {
                final Map<String, Object> req = JsonUtil.getObject(paymentRequest,
                        new String[] { "request" });
                if (req != null)
                {
                    // Read under "request", not from a single payment. Absence gives RestException
                    // rather than null.
                    final Object accountNumber = req.get("remitterAccountNumber");
                    if (accountNumber != null)
                    {
                        return String.valueOf(accountNumber);
                    }
                }
            }
            catch (final IllegalArgumentException e)
            {
                throw new RestException(e.getMessage(), (Throwable) e);
            }
        }
        throw new RestException("No remitter account number found in PIS object");
    }
}
