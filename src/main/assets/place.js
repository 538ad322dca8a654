// The guide pages' behaviour: a tap on a foldable section's heading folds or unfolds the text below it.
$(function() {
  $('h2.heading-open, h2.heading-closed').click(function() {
    $(this).toggleClass('heading-open heading-closed').next('div.bodyfold').slideToggle('fast');
  });
});
