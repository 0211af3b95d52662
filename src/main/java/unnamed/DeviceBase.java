/*
 * Runs request and reply exchanges for one device on a per-device executor, and buildLink fills a
 * ProjectLink from a DeviceRecord. attachTimer creates the executor and submitTask queues work on
 * it. Dispatch implementations call handleRequest, which sends, keeps only a reply of
 * getReplyType, converts it and hands it to a ReplyHandler. A non-persistent executor closes the
 * device after its first handled reply or when its worker thread ends. The static dispatchAll
 * methods fan one task out over many devices and wait for all of them.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.Timer;

public abstract class DeviceBase<Payload extends Message.MessagePayload, Result>
   extends Transport
{
   /**
    * Null before attachTimer and after close; the atomic swaps let the timer, a worker thread and
    * handleRequest all call close while only one of them shuts the executor down.
    */
   private AtomicReference<RequestExecutor> activeExecutor = new AtomicReference<>();

   /**
    * All tasks are submitted before any is awaited, so devices run concurrently; each device is
    * closed once its result is read. A null future counts as 1. The result is 0 if any task
    * returned 0, otherwise the first device's result (1 when no task gave one); values are not
    * summed.
    */
   public static <Item extends DeviceBase<?, ?>> int dispatchAll(List<Item> items, Function<Item, Integer> taskFunction) {
      // The collect between the two stream stages forces every submission before the first get; a
      // task that throws yields null and is dropped. Example: results 3, 0, 5 give 0; results 3
      // and 7 give 3.
      return items.stream()
         .map(item -> new AbstractMap.SimpleImmutableEntry<>(item, item.submitTask(() -> taskFunction.apply(item))))
         .collect(Collectors.toList())
         .stream()
         .map(entry -> {
            try {
               Future<Integer> future = entry.getValue();
               return future == null ? 1 : future.get();
            } catch (Exception e) {
               return null;
            } finally {
               entry.getKey().close();
            }
         })
         .filter(result -> result != null)
         .reduce((previous, current) -> current == 0 ? current : previous)
         .orElse(1);
   }

   /**
    * Submits every dispatch without waiting, then blocks on each future in turn; failed or
    * rejected tasks are ignored and devices are not closed here, so results reach the caller only
    * through replyHandler.
    */
   public static <Kind extends Message.MessageType, Item extends DeviceBase<?, ?>> void dispatchAll(
      List<Item> items,
      Function<DeviceBase<?, ?>, Kind> messageBuilder,
      ReplyHandler replyHandler)
   {
      items
         .stream()
         .map(
            item -> item
               .submitTask(() -> item.dispatch(messageBuilder.apply(item), replyHandler), false)
         )
         .collect(Collectors.toList())
         .forEach(f -> {
            try {
               if (f != null) {
                  f.get();
               }
            } catch (Exception e) {
               // do nothing
            }
         });
   }

   protected DeviceBase() {
   }

   /**
    * The group number a discovery request through this device carries.
    */
   int getGroupNumber() {
      return 0;
   }

   /**
    * The base number a discovery request through this device carries.
    */
   int getBaseNumber() {
      return 0;
   }

   /**
    * The timer's listener closes the device when it fires. getAndUpdate creates an executor only
    * if none is active, so a later call keeps the first executor and its persist setting; persist
    * becomes core pool size 1 or 0.
    */
   protected void attachTimer(Timer timer, boolean persist) {
      if (timer != null) {
         timer.addActionListener(e -> this.close());
      }
      this.activeExecutor.getAndUpdate(e -> e == null ? new RequestExecutor(DeviceBase.this, persist) : e);
   }

   abstract <Kind extends Message.MessageType> void dispatch(Kind message, ReplyHandler replyHandler);

   /**
    * Shuts down the request executor, if one is active.
    */
   @Override
   public void close() {
      // getAndSet gives the executor to one caller only, so a repeated close finds null.
      RequestExecutor executor = this.activeExecutor.getAndSet(null);
      if (executor != null) {
         executor.shutdown();
      }
   }

   protected abstract Result convert(Payload payload);

   protected abstract Class<Payload> getReplyType();

   protected ProjectLink createLink() {
      return new ProjectLink();
   }

   boolean isOpen() {
      return !isClosed();
   }

   <Kind extends Message.MessageType> void handleRequest(Kind message, ReplyHandler replyHandler) {
      // The handler is called even when send returns null or a reply of another type; the result
      // is then null, and the reply code is always 0.
      Message response = this.send((Message) message);
      Class<Payload> targetClass = getReplyType();
      // A response that is not of the reply type yields a reply with a null result.
      Payload payload = targetClass.isInstance(response) ? targetClass.cast(response) : null;
      Result result = payload == null ? null : convert(payload);
      Reply reply = new Reply(0, result);
      replyHandler.handleReply(this, reply);

      // if the executor is process once, close the connection.
      RequestExecutor executor = activeExecutor.get();
      // Core size 0 means attachTimer ran with persist false, so the device closes right after its
      // first reply.
      if (executor != null && executor.getCorePoolSize() <= 0) {
         this.close();
      }
   }

   ProjectLink buildLink(
      DeviceRecord source,
      int portType,
      Function<DeviceRecord, Integer> profileIndex,
      String accessNotes)
   {
      // handleRequest never passes null here, because it calls convert only for a non-null
      // payload.
      if (source == null) {
         return null;
      }
      ProjectLink payload = createLink();

      payload.setPortType(portType);
      payload.setProductName(source.getProductName());
      payload.setDisplayName(source.getDisplayName());
      payload.setCpuModel(source.getCpuModel());
      payload.setVendorId(source.getVendorId());
      payload.setInterfaceName(source.getCpuModel());
      payload.setVersion(source.getVersion());
      String networkIpAddress = source.getNetworkIpAddress();
      payload.setMgmtIpAddress(networkIpAddress);
      payload.setMgmtPartNumber(source.getPartNumber());
      payload.setRevision(source.getRevision());
      payload.setNetworkKind(source.getNetworkKind());
      payload.setProfileIndex(profileIndex.apply(source));
      payload.setLinkRevision(source.getLinkRevision());
      payload.setAgent(source.getAgent());
      payload.loadEntries(source.getPortEntries());

      // Prefers the record's network IP and falls back to the address the link already reports
      // when that IP is null or empty.
      payload.setAccessIpAddress(networkIpAddress != null && !networkIpAddress.isEmpty() ?
         networkIpAddress :
         payload.getIpAddress());

      if (accessNotes != null) {
         payload.setAccessNotes(accessNotes);
      }

      // A record status of 1 stays 1; any other value, such as 2 or -1, becomes 0.
      payload.setStatus(source.getStatus() == 1 ? 1 : 0);
      payload.setUsbId(0);
      return payload;
   }

   /**
    * result is assigned before get, so the future is returned even if waiting failed; null comes
    * back only when no executor is active or submit threw, and failures are logged, not thrown.
    */
   Future<?> submitTask(Runnable task, boolean waitForResult) {
      Future<?> result = null;
      RequestExecutor executor = activeExecutor.get();
      if (executor != null) {
         try {
            result = executor.submit(task);
            if (waitForResult) {
               result.get();
            }
         } catch (Exception e) {
            AppLog.logException(e);
         }
      } else {
         AppLog.log(Level.WARNING, "No thread ppol available for requests");
      }
      return result;
   }

   <V> Future<V> submitTask(Callable<V> task) {
      RequestExecutor executor = activeExecutor.get();
      if (executor != null) {
         try {
            return executor.submit(task);
         } catch (Exception e) {
            AppLog.logException(e);
            return null;
         }
      } else {
         AppLog.log(Level.WARNING, "No thread ppol available for requests");
      }
      return null;
   }

   class RequestExecutor
      extends ThreadPoolExecutor
   {
      RequestExecutor(Transport parent, boolean persist) {
         // At most one thread, a 10 second keep-alive and an unbounded queue: a device's tasks run
         // one at a time in submission order, and with core size 0 an idle worker ends after 10
         // seconds.
         super(
            persist ? 1 : 0,
            1,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()
         );
         // Worker names are the parent's toString plus a counter from 1, for example usb3-1 for
         // UsbDevice index 3.
         setThreadFactory(new NamedThreadFactory(parent.toString()));
      }

      class NamedThreadFactory
         implements ThreadFactory
      {
         private final AtomicInteger threadCounter = new AtomicInteger(1);
         private final String namePrefix;

         NamedThreadFactory(String prefix) {
            namePrefix = prefix + "-";
         }

         @Override
         public Thread newThread(Runnable r) {
            Thread thread =
               new Thread(Thread.currentThread().getThreadGroup(), r, namePrefix + threadCounter.getAndIncrement(), 0) {
                  @Override
                  public void run() {
                     // super.run is the pool's worker loop, which returns on idle timeout or
                     // shutdown, so the device closes when its worker ends; after a shutdown this
                     // extra close finds no executor.
                     super.run();
                     DeviceBase.this.close();
                  }
               };
            if (thread.isDaemon()) thread.setDaemon(false);
            if (thread.getPriority() != Thread.NORM_PRIORITY)
               thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
         }
      }
   }
}
