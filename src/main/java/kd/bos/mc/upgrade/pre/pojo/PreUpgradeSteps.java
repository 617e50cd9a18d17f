/*
 * Keeps step names as a doubly linked list in the order they were added. A step can then be found
 * by name, and its neighbours reached through previous and next.
 */
package kd.bos.mc.upgrade.pre.pojo;

/**
 * 升级预处理的步骤链表
 *
 */
public class PreUpgradeSteps {

	private PreUpgradeStep head;

	public PreUpgradeSteps() {
		// 创建链表头
		head = null;
	}

	public void addStep(String stepName) {
		PreUpgradeStep newNode = new PreUpgradeStep(stepName);
		// Each append walks from the head to the tail, so adding n steps takes time quadratic in
		// n. The new tail gets a back link to the old tail.
		if (head == null) {
			head = newNode;
		} else {
			PreUpgradeStep current = head;
			while (current.next != null) {
				current = current.next;
			}
			current.next = newNode;
			newNode.previous = current;
		}
	}

	public PreUpgradeStep findStep(String stepName) {
		PreUpgradeStep current = head;

		while (current != null) {
			// The first node with an equal name wins, so a later step with the same name is never
			// found. A null argument matches no step.
			if (current.stepName.equals(stepName)) {
				return current;
			}
			current = current.next;
		}
		return null; // 未找到
	}

	public static class PreUpgradeStep {
		String stepName;
		PreUpgradeStep previous;
		PreUpgradeStep next;

		public PreUpgradeStep(String stepName) {
			this.stepName = stepName;
			this.previous = null;
			this.next = null;
		}

		public String getStepName() {
			return stepName;
		}

		public PreUpgradeStep getPrevious() {
			return previous;
		}

		public void setPrevious(PreUpgradeStep previous) {
			this.previous = previous;
		}

		public PreUpgradeStep getNext() {
			return next;
		}

		public void setNext(PreUpgradeStep next) {
			this.next = next;
		}
	}
}
