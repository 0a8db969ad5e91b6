/*
 * Runs queued one-to-many switch workers one after another on the thread that adds the first
 * worker to an empty queue.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 一评多任务的排队执行
 */
public class OneEvalManyExecute {

    /**
     * A single static queue shared by every form that submits workers.
     */
    private static final LinkedBlockingQueue<OneEvalManyWorker> QUEUE = new LinkedBlockingQueue<>();

    /**
     * 添加工作任务
     *
     * @param worker 工作任务
     */
    public static synchronized void addWorker(OneEvalManyWorker worker){
        // Only an add to an empty queue starts draining; because addWorker is synchronized, other
        // callers wait until the draining ends.
        if(QUEUE.isEmpty()){
            QUEUE.add(worker);
            // 第一个时执行
            OneEvalManyExecute.execute();
        }else{
            QUEUE.add(worker);
        }
    }

    /**
     *执行
     */
    public static void execute(){
        while(!QUEUE.isEmpty()){
            // A worker added during work() is picked up by this same loop.
            OneEvalManyWorker worker = QUEUE.poll();
            worker.work();
        }
    }

}
