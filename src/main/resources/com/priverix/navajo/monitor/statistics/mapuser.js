function() {
	var day = {};
	day[this.date.getTime()] = { count: this.total, time: this.pt, ex: this.exceptions };
	emit(this.user, { days: day });
}
